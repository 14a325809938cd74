/*
 * Base for fragments hosted by a BaseActivity. In onCreate each fragment copies the activity's
 * helper objects into its own fields, so subclasses share the activity's instances. Every field is
 * lateinit, so reading one before onCreate throws. The child fragment manager is kept for nested
 * fragments. A main activity is told loading(false) each time a fragment is created.
 */
package com.priretor.salesapp.main.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.priretor.salesapp.handlers.HandlerAlert
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.handlers.HandlerDateTime
import com.priretor.salesapp.handlers.HandlerFiles
import com.priretor.salesapp.handlers.HandlerPermission
import com.priretor.salesapp.handlers.HandlerPrint
import com.priretor.salesapp.handlers.HandlerSQLite
import com.priretor.salesapp.handlers.HandlerUtilities
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.activities.BaseActivity

open class BaseFragment : Fragment() {

    lateinit var ctx: Context
    // Getter renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getBaseActivity")
    lateinit var activity: BaseActivity
    lateinit var handlerAlert: HandlerAlert
    lateinit var handlerUtilities: HandlerUtilities
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerDateTime: HandlerDateTime
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerApi: HandlerApi
    lateinit var handlerSQLite: HandlerSQLite
    lateinit var handlerPrint: HandlerPrint
    lateinit var handler: Handler
    lateinit var fm: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = requireContext()
        // Throws ClassCastException if the host activity is not a BaseActivity.
        activity = requireActivity() as BaseActivity
        handlerAlert = activity.handlerAlert
        handlerUtilities = activity.handlerUtilities
        handlerPermission = activity.handlerPermission
        handlerDateTime = activity.handlerDateTime
        handlerFiles = activity.handlerFiles
        handlerApi = activity.handlerApi
        handlerSQLite = activity.handlerSQLite
        handlerPrint = activity.handlerPrint
        // The child manager, not the activity's, so fragments shown through fm belong to this
        // fragment and are removed with it.
        fm = childFragmentManager
        handler = activity.handler
        // Runs on every creation, including recreation after a configuration change.
        if (activity is ActivityMain)
            (activity as ActivityMain).loading(false)
    }

}
