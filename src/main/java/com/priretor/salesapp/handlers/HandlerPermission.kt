/*
 * Asks the user for Android runtime permissions on behalf of an activity. getAllNeededPermission
 * builds a fixed list and hands it to grantPermissions, which drops the permissions already
 * granted and requests only the rest. The activity gets the answer with the request code, while
 * checkPermissions only reports the current state.
 */
package com.priretor.salesapp.handlers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class HandlerPermission(var ctx: Context, var activity: Activity) {

    fun getAllNeededPermission() {
        val listPermissionNeeded: ArrayList<String> = ArrayList()
        listPermissionNeeded.add("android.permission.ACCESS_NETWORK_STATE")
        listPermissionNeeded.add("android.permission.INTERNET")
        listPermissionNeeded.add("android.permission.VIBRATE")
        listPermissionNeeded.add("android.permission.CAMERA")
        listPermissionNeeded.add("android.permission.ACCESS_COARSE_LOCATION")
        listPermissionNeeded.add("android.permission.ACCESS_FINE_LOCATION")
        // From SDK 31 the legacy BLUETOOTH permission is replaced by the runtime permission
        // BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= 31){
            listPermissionNeeded.add("android.permission.BLUETOOTH_CONNECT")
        }else{
            listPermissionNeeded.add("android.permission.BLUETOOTH")
        }
        if (listPermissionNeeded.isNotEmpty()) {
            grantPermissions(listPermissionNeeded, ALL_PERMISSION_REQUEST_CODE)
        }
    }

    fun checkPermissions(permissions: ArrayList<String>): Boolean {
        // Starts at true, so an empty list returns true. Any permission not granted flips it to
        // false.
        var hasPermission = true
        for (permission in permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false
            }
        }
        return hasPermission
    }

    fun grantPermissions(permissions: ArrayList<String>, requestCode: Int) {
        val listPermissionNeeded: ArrayList<String> = ArrayList()
        for (permission in permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(permission)
            }
        }
        // When every permission is already granted, nothing is requested and the activity receives
        // no result.
        if (listPermissionNeeded.isNotEmpty()) {
            activity.requestPermissions(
                listPermissionNeeded.toTypedArray(),
                requestCode
            )
        }
    }

    companion object {
        /**
         * The activity can use 99 to tell results of getAllNeededPermission apart from other
         * requests.
         */
        const val ALL_PERMISSION_REQUEST_CODE = 99
    }
}
