/*
 * Sends sales and return receipts to a paired Bluetooth thermal printer as ESC/POS byte streams.
 * findBluetooth checks the Bluetooth permission and asks for Bluetooth to be turned on if needed.
 * It then picks the bonded device whose alias or name equals the stored "printer" preference.
 * initPrintDocument reuses or opens an RFCOMM socket to that device and dispatches to one of four
 * layout builders, chosen by copy type and by whether the document is a return order. Each builder
 * reads column widths for the selected paper size from string resources and queues command and
 * text byte arrays in a list, which it writes to the shared output stream only at the end. Text is
 * encoded in GB18030 and line wrapping counts bytes in that encoding; return receipts also carry a
 * QR code of the document number, rasterised by Utils.
 */
package com.priretor.salesapp.handlers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_CANCELED
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.main.dialogs.DialogPrinter
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.User
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Holds one printer connection for the given activity. The device, socket and stream fields
 * persist between calls, so findBluetooth must have chosen a device before initPrintDocument can
 * print, and a later print reuses a socket that is still connected.
 */
class HandlerPrint(var ctx: Context, var activity: BaseActivity) {
    private val handlerPermission = HandlerPermission(ctx, activity)
    private val handlerAlert = HandlerAlert(ctx, activity)

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set only by findBluetooth when a bonded device matches the "printer" preference and never
     * cleared, so a later search that finds nothing keeps the earlier choice.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    /**
     * The socket and stream are written by openBluetooth and closeBluetooth and read by the print
     * methods. closeBluetooth closes them but leaves the references set; initPrintDocument detects
     * this through isConnected and reopens.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null


    /**
     * Registered while HandlerPrint is constructed, because AndroidX requires
     * registerForActivityResult to run before the activity reaches STARTED and throws
     * IllegalStateException otherwise. Only a cancelled enable request is handled: a dialog
     * explains that Bluetooth is needed, and neither of its buttons repeats the request.
     */
    private val bluetoothRequestLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_CANCELED) {
            activity.runOnUiThread {
                DialogGeneric(
                    "Bluetooth",
                    "Please turn on Bluetooth to connect to the printer.",
                    "OK",
                    { dialog, _ -> dialog.dismiss() },
                    "CANCEL",
                    { dialog, _ ->
                        dialog.dismiss()
                        handlerAlert.setToast("Bluetooth is not turned on.")
                    }
                ).show(activity.fm, "Dialog Generic")
            }
        }
    }

    /**
     * Picks the printer device. From Android 12 (API S) the BLUETOOTH_CONNECT permission is
     * checked; earlier versions check BLUETOOTH. When permission is missing, the method only
     * requests it and returns with no device chosen, so the caller has to call again after it is
     * granted. Any failure inside becomes a toast plus a generic "Find Bluetooth Error" exception,
     * and the original cause is only printed to the log.
     */
    @Throws(Exception::class)
    fun findBluetooth() {
        try {
            val permissionString = arrayListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionString.add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                permissionString.add(Manifest.permission.BLUETOOTH)
            }

            // Only proceed if permissions are granted
            if (handlerPermission.checkPermissions(permissionString)) {
                bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                if (bluetoothManager == null) {
                    activity.runOnUiThread {
                        handlerAlert.setToast("Bluetooth Manager NULL")
                    }
                    throw Exception("Bluetooth Manager NULL")
                }
                bluetoothAdapter = bluetoothManager!!.adapter
                // launch returns at once, so the bonded-device scan below runs without waiting for
                // the user's answer. The answer arrives later through bluetoothRequestLauncher.
                if (!bluetoothAdapter!!.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bluetoothRequestLauncher.launch(enableBtIntent)
                }

                // bondedDevices lists only devices already paired in the system settings; a
                // printer that has not been paired can never be matched here.
                val devices = bluetoothAdapter!!.bondedDevices

                for (d in devices) {
                    // From Android 11 (API R) the user-set alias is compared when it exists;
                    // otherwise the device name is. Either must equal the "printer" preference
                    // exactly, including case. The loop does not stop at a match, so when several
                    // devices match, the last one in the set wins.
                    val found = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && d.alias != null) {
                        d.alias == activity.getFromPreference("printer")
                    } else {
                        d.name == activity.getFromPreference("printer")
                    }
                    if (found) {
                        bluetoothDevice = d

                        Log.d("Bluetooth", "Device: " + d.name)
                    }
                }
            } else {
                // Request permissions and return
                handlerPermission.grantPermissions(permissionString, FragmentSettings.PERMISSION_REQUEST_CODE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.runOnUiThread {
                handlerAlert.setToast("Find Bluetooth Error")
            }
            // Only this fixed message reaches the caller; the type and cause of the original
            // exception are dropped.
            throw Exception("Find Bluetooth Error")
        }
    }

    /**
     * Connects to bluetoothDevice and sets outputStream. bluetoothDevice must be non-null; if it
     * is null, the !! below throws and the outer catch reports it as "Open Bluetooth Error". The
     * method first tries a socket found through the service record for the UUID, and on an
     * IOException falls back to a socket on channel 1.
     */
    @Throws(Exception::class)
    private fun openBluetooth() {
        try {
            Log.d("Bluetooth", "Trying Connection")

            // Serial Port Profile UUID
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

            // Try the standard service record first
            bluetoothSocket = null
            bluetoothSocket = bluetoothDevice!!.createRfcommSocketToServiceRecord(uuid)

            try {
                // connect() blocks the calling thread until the link is up or an IOException is
                // thrown, so each attempt can take noticeable time.
                bluetoothSocket!!.connect()
                outputStream = bluetoothSocket!!.outputStream
                Log.d("Bluetooth", "Device Connected")
            } catch (connectError: IOException) {
                connectError.printStackTrace()

                // Fall back to a socket on RFCOMM channel 1
                try {
                    // createRfcommSocket(int) is reached through reflection. If getMethod cannot
                    // find it, or invoke fails, the exception lands in the fallback catch below
                    // and is reported as a connection failure.
                    Log.d("Bluetooth", "Fallback")

                    // Use reflection to attempt port-based connection
                    val m = bluetoothDevice!!.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    // Channel 1 is used directly, skipping the service lookup done by
                    // createRfcommSocketToServiceRecord.
                    // The failed socket is closed before it is replaced.
                    runCatching { bluetoothSocket?.close() }
                    bluetoothSocket = m.invoke(bluetoothDevice, 1) as BluetoothSocket

                    bluetoothSocket!!.connect()
                    outputStream = bluetoothSocket!!.outputStream
                    Log.d("Bluetooth", "Connection Established")
                    Log.d("Bluetooth", "Device Socket Established")

                } catch (fallbackError: Exception) {
                    fallbackError.printStackTrace()
                    activity.runOnUiThread {
                        handlerAlert.setToast("Could not connect to bluetooth device")
                    }
                    // The outer catch recognises this exact message text. Changing the wording
                    // here makes the outer catch wrap the failure again as "Open Bluetooth Error"
                    // and show a second toast.
                    throw Exception("Could not connect to bluetooth device")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback failure is rethrown unchanged, so its toast is not followed by a second
            // one. Any other exception, such as the null-device case, gets the generic open error
            // instead.
            if (e.message == "Could not connect to bluetooth device") {
                throw e
            }
            activity.runOnUiThread {
                handlerAlert.setToast("Open Bluetooth Error")
            }
            throw Exception("Open Bluetooth Error")
        }
    }

    /**
     * Closes the stream first and then the socket, but keeps both references. If closing fails, a
     * toast is shown and a new exception is thrown. When this runs inside a caller's catch block,
     * that new exception replaces the one the caller was about to rethrow.
     */
    @Throws(Exception::class)
    private fun closeBluetooth() {
        try {
            // Streams are closed before socket is closed
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
            activity.runOnUiThread {
                handlerAlert.setToast("Close Bluetooth Error")
            }
            throw Exception("Close Bluetooth Error")
        }
    }

    /**
     * Entry point for printing a document. If no device is chosen but the adapter is known, it
     * only shows DialogPrinter and returns without printing, so the caller must call again once a
     * printer is picked. If the adapter is also null, for example because findBluetooth stopped at
     * the permission request, openBluetooth fails instead. Any exception closes the connection and
     * is rethrown unchanged.
     */
    @Throws(Exception::class)
    fun initPrintDocument(document: Document, documentType: DocumentType, customer: Customer, user: User, isCompany: Boolean) {
        try {
            if (bluetoothDevice == null && bluetoothAdapter != null) {
                activity.runOnUiThread {
                    DialogPrinter(bluetoothAdapter!!).show(activity.fm, "Dialog Printer")
                }
            } else {
                // Opens a socket when there is none, the old one reports not connected or it belongs
                // to another printer than the one now chosen. A connected socket to the chosen printer
                // is reused without a new handshake.
                if (bluetoothSocket == null || !bluetoothSocket!!.isConnected || bluetoothSocket!!.remoteDevice != bluetoothDevice) {
                    // Only a socket that already exists is closed first, so the old stream and
                    // socket are released before openBluetooth overwrites both fields.
                    if (bluetoothSocket != null) {
                        Log.d("Bluetooth", "Reconnect")
                        closeBluetooth()
                    }
                    openBluetooth()
                    // Two inputs pick the layout. isCompany chooses the company copy, and
                    // RETURN_ORDER chooses the return layout with batch, reason and QR code; every
                    // other document type uses the priced layout. For example, isCompany false
                    // with RETURN_ORDER calls printReturnDocument.
                    if (isCompany) {
                        if (documentType == DocumentType.RETURN_ORDER) {
                            printReturnCompanyDocument(document, documentType, customer, user)
                        } else {
                            printCompanyDocument(document, documentType, customer, user)
                        }
                    } else {
                        if (documentType == DocumentType.RETURN_ORDER) {
                            printReturnDocument(document, documentType, customer, user)
                        } else {
                            printDocument(document, documentType, customer, user)
                        }
                    }
                } else {
                    // Uses the same dispatch as the reconnect branch, but writes to the socket
                    // that is already open.
                    Log.d("Bluetooth", "Connected")
                    if (isCompany) {
                        if (documentType == DocumentType.RETURN_ORDER) {
                            printReturnCompanyDocument(document, documentType, customer, user)
                        } else {
                            printCompanyDocument(document, documentType, customer, user)
                        }
                    } else {
                        if (documentType == DocumentType.RETURN_ORDER) {
                            printReturnDocument(document, documentType, customer, user)
                        } else {
                            printDocument(document, documentType, customer, user)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Runs even when the print method has already closed the connection in its own catch,
            // so closeBluetooth may be called twice for one failure.
            closeBluetooth()
            throw e
        }
    }

    /**
     * Builds and sends the customer copy of a priced document. The receipt holds, in order: the
     * company header, the document title, the header fields, an item table of code, unit price,
     * quantity and unit, then each item's name, discounts and tax, the total, an acknowledgement
     * line, a timestamp, a line feed and the cut. The caller must already have opened
     * outputStream; nothing is sent until the whole list is built.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(Exception::class)
    private fun printDocument(document: Document, documentType: DocumentType, customer: Customer, user: User) {
        var divider = byteArrayOf()
        var maxCharCount = 0
        val padTwoCol = arrayListOf<Int>()
        val padThreeCol = arrayListOf<Int>()
        val padThreeCol2 = arrayListOf<Int>()
        val padFourCol = arrayListOf<Int>()

        // Any paper_size other than "58MM", including an unset preference, uses the 80 mm
        // resources. Each value is parsed with toInt outside the try block, so a non-numeric
        // resource throws here and only initPrintDocument's catch closes the connection.
        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_58).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_58).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_58).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_58_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_58).toInt())
        } else {
            divider = activity.getString(R.string.divider_80).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_80).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_80).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_80).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_80_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_80).toInt())
        }
        // padHalf splits a line into two equal halves for label and value. With an odd character
        // count the last column stays unused; for example, 33 gives two halves of 16.
        val padHalf = (maxCharCount / 2)

        try {
            // Every command and text fragment is queued here in print order and written in a
            // single pass at the end, so an exception while the list is being built sends nothing
            // to the printer.
            val printRowList = arrayListOf<ByteArray>()
            Log.d("Bluetooth", "Device Printing Started")

            val companyName = activity.getFromPreference("company_name")
            val registrationNumber = activity.getFromPreference("registration_no")

            // When the company name preference is empty, the enlarged header is skipped; the
            // registration number line is printed either way, even if it is empty.
            if (companyName != "") {
                printRowList.add(TXT_ALIGN_CT)
                printRowList.add(TXT_2HEIGHT)
                wrapStringUnicodeV2(companyName, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_NORMAL)
                printRowList.add(TXT_ALIGN_LT)
            }
            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_SMALL)
            printRowList.add(registrationNumber.toByteArray(CHARSET))
            printRowList.add(TXT_NORMAL)
            printRowList.add(NEW_LINE)

            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)


            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_2SIZE)
            // The title is wrapped at padHalf rather than maxCharCount because it is printed in
            // the enlarged TXT_2SIZE mode that precedes it.
            wrapStringUnicodeV2(documentType.camelCaseValue, padHalf).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_NORMAL)
            printRowList.add(TXT_ALIGN_LT)

            // Document No.
            printRowList.add(padRight("Doc No.", padHalf).toByteArray(CHARSET))
            // TXT_BOLD_ON and TXT_BOLD_OFF use the same print-mode command as the size constants,
            // so each one replaces the whole mode. Here they are only used while text is at normal
            // size.
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(document.number.toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Customer
            printRowList.add(padRight("Customer Code", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${customer.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)
            printRowList.add(padRight("Customer Name", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            // The customer name wraps at the full line width on the lines below its label, not
            // inside the value half.
            wrapStringUnicodeV2(customer.nameDeliveryTo, maxCharCount).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Document Date
            printRowList.add(padRight("Doc Date", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${document.date}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Sales Person
            printRowList.add(padRight("Sales Person", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${user.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Remark
            printRowList.add(padRight("Remark", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            // An empty remark leaves only the label line with its colon.
            if (document.remark.isNotEmpty()) {
                printRowList.add(document.remark.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Stock items header
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_BOLD_ON)
            // The 80 mm layout is recognised by comparing maxCharCount with the 80 mm character
            // count from resources. The same test later chooses the one-row discount layout.
            if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) printRowList.add(padRight("Product Code", padFourCol[0]).toByteArray(CHARSET)) else printRowList.add(padRight("Prod. Code", padFourCol[0]).toByteArray(CHARSET))
            // The header cells use the same padFourCol indexes as the item rows below; changing an
            // index in only one of the two places misaligns the columns.
            printRowList.add(padLeft("U.Price", padFourCol[1]).toByteArray(CHARSET))
            printRowList.add(padLeft("QTY", padFourCol[2]).toByteArray(CHARSET))
            printRowList.add(padLeft("UNIT", padFourCol[3]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Stock items row
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            document.stockItems.forEach { stockItem ->
                // Code
                val code = stockItem.code
                val codeWrap = wrapStringUnicodeV2(code, padFourCol[0])
                // A long code wraps into several rows of the first column. Price, quantity and
                // unit are added only on the last of those rows; for example, a code that wraps
                // into two rows prints its numbers on the second row.
                codeWrap.forEachIndexed { index, s ->
                    printRowList.add(padRight(s, padFourCol[0]).toByteArray(CHARSET))
                    if (index == codeWrap.size - 1) {
                        // unitPrice goes through Double and is rounded half-up to two places; for
                        // example, "12.5" prints as "12.50".
                        printRowList.add(padLeft(BigDecimal(stockItem.unitPrice.toDouble()).setScale(2, RoundingMode.HALF_UP).toPlainString(), padFourCol[1]).toByteArray(CHARSET))
                        // stripTrailingZeros removes trailing zeros, so "2.0" prints as "2".
                        // toPlainString is needed because stripping 10.0 yields 1E+1, which it
                        // prints as "10".
                        printRowList.add(padLeft(BigDecimal.valueOf(stockItem.quantity.toDouble()).stripTrailingZeros().toPlainString(), padFourCol[2]).toByteArray(CHARSET))
                        printRowList.add(padLeft(stockItem.uom.code, padFourCol[3]).toByteArray(CHARSET))
                    }
                    printRowList.add(NEW_LINE)
                }
                // Name
                wrapStringUnicodeV2(stockItem.name, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                // On 80 mm paper the two discount percentages and the discount amount fit one row
                // of three padThreeCol2 columns, each formatted to two decimals. Empty values are
                // read as "0" because BigDecimal throws on an empty string. On other paper sizes
                // the raw strings are printed across two lines, using padHalf for each cell.
                if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) {
                    // Discount
                    printRowList.add(padRight("Disc1: ${BigDecimal(stockItem.discountPercentage.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padThreeCol2[0]).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc2: ${BigDecimal(stockItem.discountPercentage2.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padThreeCol2[1]).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc Amt: ${BigDecimal(stockItem.discountAmount.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}", padThreeCol2[2]).toByteArray(CHARSET))
                } else {
                    // Discount
                    printRowList.add(padRight("Disc1: ${stockItem.discountPercentage}", padHalf).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc2: ${stockItem.discountPercentage2}", padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                    printRowList.add(padRight("Discount Amount", padHalf).toByteArray(CHARSET))
                    printRowList.add(padRight(": ${stockItem.discountAmount}", padHalf).toByteArray(CHARSET))
                }
                printRowList.add(NEW_LINE)
                // Tax
                if (stockItem.taxCode.isNotEmpty()) {
                    printRowList.add(padRight(stockItem.taxCode, padHalf).toByteArray(CHARSET))
                    printRowList.add(padRight(": ${BigDecimal(stockItem.taxPercentage.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(NEW_LINE)
            }


            printRowList.add(divider)
            printRowList.add(NEW_LINE)

            // Total amount
            printRowList.add(padRight("Total Amount", padTwoCol[0]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padLeft("RM ${document.totalAmount}", padTwoCol[1]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Signatory
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add("Customer: ".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_CT)
            // Only the customer copies print this acknowledgement; printCompanyDocument leaves it
            // out.
            wrapStringUnicodeV2("All goods above received in good condition and order", maxCharCount).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }

            // The timestamp is the device's current time in its default time zone, not the
            // document date.
            val c = Calendar.getInstance().time
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedDate: String = df.format(c)

            printRowList.add(NEW_LINE)
            printRowList.add("CUSTOMER COPY".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add("Printed on: $formattedDate".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)

            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            // Five line feeds follow the last divider and come before PAPER_CUT in the stream.
            var msg = ""
            for (lf in 1..5) {
                msg += "\n"
            }
            printRowList.add(msg.toByteArray(CHARSET))
            printRowList.add(PAPER_CUT)

            // Writes each queued array in order and then flushes. outputStream must have been set
            // by openBluetooth; if it is null, the !! throws and the catch closes the connection.
            printRowList.forEach { element -> outputStream!!.write(element) }
            outputStream!!.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            // The exception is rethrown with its message only, so callers lose the original type
            // and cause.
            throw Exception(e.message)
        }
    }

    /**
     * Builds and sends the customer copy of a return order. It has no prices: the table shows
     * code, quantity and unit, and each item adds its name, batch and a bold reason. The receipt
     * ends with two pairs of signature blocks and a QR code of the document number. The layout
     * values are read the same way as in printDocument, plus qrCodeWidth.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(Exception::class)
    private fun printReturnDocument(document: Document, documentType: DocumentType, customer: Customer, user: User) {
        var divider = byteArrayOf()
        var maxCharCount = 0
        val padTwoCol = arrayListOf<Int>()
        val padThreeCol = arrayListOf<Int>()
        val padThreeCol2 = arrayListOf<Int>()
        val padFourCol = arrayListOf<Int>()
        var qrCodeWidth = 0

        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_58).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_58).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_58).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_58_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_58).toInt())
            // qrCodeWidth is the bitmap width in pixels passed to generateQRCode. decodeBitmap
            // returns null when a row needs more than 255 bytes, which happens above 2040 pixels,
            // and the receipt then prints without a code.
            qrCodeWidth = activity.getString(R.string.qr_code_width_58).toInt()
        } else {
            divider = activity.getString(R.string.divider_80).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_80).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_80).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_80).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_80_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_80).toInt())
            qrCodeWidth = activity.getString(R.string.qr_code_width_80).toInt()
        }
        val padHalf = (maxCharCount / 2)

        try {
            val printRowList = arrayListOf<ByteArray>()
            Log.d("Bluetooth", "Device Printing Started")

            val companyName = activity.getFromPreference("company_name")
            val registrationNumber = activity.getFromPreference("registration_no")

            if (companyName != "") {
                printRowList.add(TXT_ALIGN_CT)
                printRowList.add(TXT_2HEIGHT)
                wrapStringUnicodeV2(companyName, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_NORMAL)
                printRowList.add(TXT_ALIGN_LT)
            }
            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_SMALL)
            printRowList.add(registrationNumber.toByteArray(CHARSET))
            printRowList.add(TXT_NORMAL)
            printRowList.add(NEW_LINE)

            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)


            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_2SIZE)
            wrapStringUnicodeV2(documentType.camelCaseValue, padHalf).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_NORMAL)
            printRowList.add(TXT_ALIGN_LT)

            // Document No.
            printRowList.add(padRight("Doc No.", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(document.number.toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Customer
            printRowList.add(padRight("Customer Code", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${customer.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)
            printRowList.add(padRight("Customer Name", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            wrapStringUnicodeV2(customer.nameDeliveryTo, maxCharCount).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Document Date
            printRowList.add(padRight("Doc Date", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${document.date}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Sales Person
            printRowList.add(padRight("Sales Person", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${user.code}", padHalf).toByteArray(CHARSET))
            // Unlike printDocument, no line break follows the sales person value here; the
            // NEW_LINE before the remark label ends that line.
            printRowList.add(TXT_BOLD_OFF)


            // Remark
            printRowList.add(NEW_LINE)
            printRowList.add(padRight("Remark", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            if (document.remark.isNotEmpty()) {
                printRowList.add(document.remark.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Stock items header
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_BOLD_ON)
            // The return table has three columns. Header and rows both put QTY in padThreeCol[2]
            // and UNIT in padThreeCol[1], so the list index does not follow the print order.
            if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) printRowList.add(padRight("Product Code", padThreeCol[0]).toByteArray(CHARSET)) else printRowList.add(padRight("Prod. Code", padThreeCol[0]).toByteArray(CHARSET))
            printRowList.add(padLeft("QTY", padThreeCol[2]).toByteArray(CHARSET))
            printRowList.add(padLeft("UNIT", padThreeCol[1]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Stock items row
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            document.stockItems.forEach { stockItem ->
                // Code
                val code = stockItem.code
                val codeWrap = wrapStringUnicodeV2(code, padThreeCol[0])
                codeWrap.forEachIndexed { index, s ->
                    printRowList.add(padRight(s, padThreeCol[0]).toByteArray(CHARSET))
                    if (index == codeWrap.size - 1) {
                        // Quantity uses the same stripping as the priced layout; for example,
                        // "3.0" prints as "3".
                        printRowList.add(padLeft(BigDecimal.valueOf(stockItem.quantity.toDouble()).stripTrailingZeros().toPlainString(), padThreeCol[2]).toByteArray(CHARSET))
                        printRowList.add(padLeft(stockItem.uom.code, padThreeCol[1]).toByteArray(CHARSET))
                    }
                    printRowList.add(NEW_LINE)
                }
                // Name
                wrapStringUnicodeV2(stockItem.name, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                // Batch
                printRowList.add(padRight("Batch", padHalf).toByteArray(CHARSET))
                printRowList.add(padRight(": ${stockItem.batch}", padHalf).toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
                // Reason
                printRowList.add(TXT_BOLD_ON)
                // Each wrapped reason row is padded to padHalf. Rows already longer than padHalf,
                // which wrapping at maxCharCount allows, are printed as they are.
                wrapStringUnicodeV2(stockItem.reason, maxCharCount).forEach { s ->
                    printRowList.add(padRight(s, padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_BOLD_OFF)
                printRowList.add(NEW_LINE)
            }


            printRowList.add(divider)
            printRowList.add(NEW_LINE)

            // Signatory
            printRowList.add(padRight("Issued By", padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("Goods Taken By", padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(padRight("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            // The widths padHalf - 1 and padHalf + 1 still add up to a full line, giving the
            // longer right-hand label one extra column; for example, 15 + 17 = 32.
            printRowList.add(padRight("Confirmed By", padHalf - 1).toByteArray(CHARSET))
            printRowList.add(padLeft("Stock Received By", padHalf + 1).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)

            printRowList.add(padRight("(Customer)", padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("(Warehouse)", padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(padRight("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(TXT_ALIGN_CT)

            // The QR code is centred by the preceding TXT_ALIGN_CT. A null result simply omits the
            // code, while a WriterException falls into the catch and aborts the whole print.
            val qrCode = generateQRCode(document.number, qrCodeWidth)
            if (qrCode != null) printRowList.add(qrCode)

            val c = Calendar.getInstance().time
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedDate: String = df.format(c)

            printRowList.add(NEW_LINE)
            printRowList.add("CUSTOMER COPY".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add("Printed on: $formattedDate".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)


            printRowList.add(TXT_ALIGN_LT)
            printRowList.add(divider)

            printRowList.add(NEW_LINE)
            var msg = ""
            for (lf in 1..5) {
                msg += "\n"
            }
            printRowList.add(msg.toByteArray(CHARSET))
            printRowList.add(PAPER_CUT)



            printRowList.forEach { element -> outputStream!!.write(element) }
            outputStream!!.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw Exception(e.message)
        }
    }

    /**
     * Builds and sends the company copy of a priced document. It uses the same header, item table,
     * discount, tax and total layout as printDocument, labels the copy "COMPANY COPY", and leaves
     * out the goods-received acknowledgement.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(Exception::class)
    private fun printCompanyDocument(document: Document, documentType: DocumentType, customer: Customer, user: User) {
        var divider = byteArrayOf()
        var maxCharCount = 0
        val padTwoCol = arrayListOf<Int>()
        var padThreeCol = arrayListOf<Int>()
        var padThreeCol2 = arrayListOf<Int>()
        var padFourCol = arrayListOf<Int>()

        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_58).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_58).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_58).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_58_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_58).toInt())
        } else {
            divider = activity.getString(R.string.divider_80).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_80).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_80).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_80).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_80_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_80).toInt())
        }
        val padHalf = (maxCharCount / 2)

        try {
            val printRowList = arrayListOf<ByteArray>()
            Log.d("Bluetooth", "Device Printing Started")

            val companyName = activity.getFromPreference("company_name")
            val registrationNumber = activity.getFromPreference("registration_no")

            if (companyName != "") {
                printRowList.add(TXT_ALIGN_CT)
                printRowList.add(TXT_2HEIGHT)
                wrapStringUnicodeV2(companyName, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_NORMAL)
                printRowList.add(TXT_ALIGN_LT)
            }
            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_SMALL)
            printRowList.add(registrationNumber.toByteArray(CHARSET))
            printRowList.add(TXT_NORMAL)
            printRowList.add(NEW_LINE)

            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)


            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_2SIZE)
            wrapStringUnicodeV2(documentType.camelCaseValue, padHalf).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_NORMAL)
            printRowList.add(TXT_ALIGN_LT)

            // Document No.
            printRowList.add(padRight("Doc No.", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(document.number.toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Customer
            printRowList.add(padRight("Customer Code", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${customer.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)
            printRowList.add(padRight("Customer Name", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            wrapStringUnicodeV2(customer.nameDeliveryTo, maxCharCount).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Document Date
            printRowList.add(padRight("Doc Date", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${document.date}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)

            printRowList.add(NEW_LINE)

            // Sales Person
            printRowList.add(padRight("Sales Person", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${user.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Remark
            printRowList.add(padRight("Remark", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            if (document.remark.isNotEmpty()) {
                printRowList.add(document.remark.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Stock items header
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_BOLD_ON)
            if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) printRowList.add(padRight("Product Code", padFourCol[0]).toByteArray(CHARSET)) else printRowList.add(padRight("Prod. Code", padFourCol[0]).toByteArray(CHARSET))
            printRowList.add(padLeft("U.Price", padFourCol[1]).toByteArray(CHARSET))
            printRowList.add(padLeft("QTY", padFourCol[2]).toByteArray(CHARSET))
            printRowList.add(padLeft("UNIT", padFourCol[3]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Stock items row
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            document.stockItems.forEach { stockItem ->
                // Code
                val code = stockItem.code
                val codeWrap = wrapStringUnicodeV2(code, padFourCol[0])
                codeWrap.forEachIndexed { index, s ->
                    printRowList.add(padRight(s, padFourCol[0]).toByteArray(CHARSET))
                    if (index == codeWrap.size - 1) {
                        printRowList.add(padLeft(BigDecimal(stockItem.unitPrice.toDouble()).setScale(2, RoundingMode.HALF_UP).toPlainString(), padFourCol[1]).toByteArray(CHARSET))
                        printRowList.add(padLeft(BigDecimal.valueOf(stockItem.quantity.toDouble()).stripTrailingZeros().toPlainString(), padFourCol[2]).toByteArray(CHARSET))
                        printRowList.add(padLeft(stockItem.uom.code, padFourCol[3]).toByteArray(CHARSET))
                    }
                    printRowList.add(NEW_LINE)
                }
                // Name
                wrapStringUnicodeV2(stockItem.name, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                // The paper-size test and the two discount layouts are the same as in
                // printDocument; empty values again default to "0" only on 80 mm paper.
                if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) {
                    // Discount
                    printRowList.add(padRight("Disc1: ${BigDecimal(stockItem.discountPercentage.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padThreeCol2[0]).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc2: ${BigDecimal(stockItem.discountPercentage2.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padThreeCol2[1]).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc Amt: ${BigDecimal(stockItem.discountAmount.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}", padThreeCol2[2]).toByteArray(CHARSET))
                } else {
                    // Discount
                    printRowList.add(padRight("Disc1: ${stockItem.discountPercentage}", padHalf).toByteArray(CHARSET))
                    printRowList.add(padLeft("Disc2: ${stockItem.discountPercentage2}", padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                    printRowList.add(padRight("Discount Amount", padHalf).toByteArray(CHARSET))
                    printRowList.add(padRight(": ${stockItem.discountAmount}", padHalf).toByteArray(CHARSET))
                }
                printRowList.add(NEW_LINE)
                // Tax
                if (stockItem.taxCode.isNotEmpty()) {
                    printRowList.add(padRight(stockItem.taxCode, padHalf).toByteArray(CHARSET))
                    printRowList.add(padRight(": ${BigDecimal(stockItem.taxPercentage.ifEmpty { "0" }).setScale(2, RoundingMode.HALF_UP)}%", padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(NEW_LINE)
            }


            printRowList.add(divider)
            printRowList.add(NEW_LINE)

            // Total amount
            printRowList.add(padRight("Total Amount", padTwoCol[0]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padLeft("RM ${document.totalAmount}", padTwoCol[1]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Signatory
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add("Customer: ".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            // Centring set here applies to the copy label and timestamp and is reset to left
            // before the closing divider.
            printRowList.add(TXT_ALIGN_CT)

            val c = Calendar.getInstance().time
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedDate: String = df.format(c)

            printRowList.add(NEW_LINE)
            printRowList.add("COMPANY COPY".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add("Printed on: $formattedDate".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)

            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            var msg = ""
            for (lf in 1..5) {
                msg += "\n"
            }
            printRowList.add(msg.toByteArray(CHARSET))
            printRowList.add(PAPER_CUT)

            printRowList.forEach { element -> outputStream!!.write(element) }
            outputStream!!.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw Exception(e.message)
        }
    }

    /**
     * Builds and sends the company copy of a return order. It uses the same item, batch, reason,
     * signature and QR layout as printReturnDocument and labels the copy "COMPANY COPY".
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(Exception::class)
    private fun printReturnCompanyDocument(document: Document, documentType: DocumentType, customer: Customer, user: User) {
        var divider = byteArrayOf()
        var maxCharCount = 0
        val padTwoCol = arrayListOf<Int>()
        var padThreeCol = arrayListOf<Int>()
        var padThreeCol2 = arrayListOf<Int>()
        var padFourCol = arrayListOf<Int>()
        var qrCodeWidth = 0

        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_58).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_58).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_58).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_58).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_58_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_58_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_58).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_58).toInt())
            qrCodeWidth = activity.getString(R.string.qr_code_width_58).toInt()
        } else {
            divider = activity.getString(R.string.divider_80).toByteArray(CHARSET)
            maxCharCount = activity.getString(R.string.char_count_80).toInt()
            padTwoCol.add(activity.getString(R.string.col_2_1_80).toInt())
            padTwoCol.add(activity.getString(R.string.col_2_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_1_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_2_80).toInt())
            padThreeCol.add(activity.getString(R.string.col_3_3_80).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_1_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_2_80_2).toInt())
            padThreeCol2.add(activity.getString(R.string.col_3_3_80_2).toInt())
            padFourCol.add(activity.getString(R.string.col_4_1_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_2_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_3_80).toInt())
            padFourCol.add(activity.getString(R.string.col_4_4_80).toInt())
            qrCodeWidth = activity.getString(R.string.qr_code_width_80).toInt()
        }
        val padHalf = (maxCharCount / 2)

        try {
            val printRowList = arrayListOf<ByteArray>()
            Log.d("Bluetooth", "Device Printing Started")

            val companyName = activity.getFromPreference("company_name")
            val registrationNumber = activity.getFromPreference("registration_no")

            if (companyName != "") {
                printRowList.add(TXT_ALIGN_CT)
                printRowList.add(TXT_2HEIGHT)
                wrapStringUnicodeV2(companyName, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_NORMAL)
                printRowList.add(TXT_ALIGN_LT)
            }
            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_SMALL)
            printRowList.add(registrationNumber.toByteArray(CHARSET))
            printRowList.add(TXT_NORMAL)
            printRowList.add(NEW_LINE)

            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)


            printRowList.add(TXT_ALIGN_CT)
            printRowList.add(TXT_2SIZE)
            wrapStringUnicodeV2(documentType.camelCaseValue, padHalf).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_NORMAL)
            printRowList.add(TXT_ALIGN_LT)

            // Document No.
            printRowList.add(padRight("Doc No.", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(document.number.toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Customer
            printRowList.add(padRight("Customer Code", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${customer.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)
            printRowList.add(padRight("Customer Name", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            wrapStringUnicodeV2(customer.nameDeliveryTo, maxCharCount).forEach { s ->
                printRowList.add(s.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Document Date
            printRowList.add(padRight("Doc Date", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${document.date}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Sales Person
            printRowList.add(padRight("Sales Person", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ${user.code}", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)

            // Remark
            printRowList.add(padRight("Remark", padHalf).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_ON)
            printRowList.add(padRight(": ", padHalf).toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            if (document.remark.isNotEmpty()) {
                printRowList.add(document.remark.toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
            }
            printRowList.add(TXT_BOLD_OFF)

            // Stock items header
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_BOLD_ON)
            // As in printReturnDocument, header and rows pair QTY with padThreeCol[2] and UNIT
            // with padThreeCol[1].
            if (maxCharCount == ctx.getString(R.string.char_count_80).toInt()) printRowList.add(padRight("Product Code", padThreeCol[0]).toByteArray(CHARSET)) else printRowList.add(padRight("Prod. Code", padThreeCol[0]).toByteArray(CHARSET))
            printRowList.add(padLeft("QTY", padThreeCol[2]).toByteArray(CHARSET))
            printRowList.add(padLeft("UNIT", padThreeCol[1]).toByteArray(CHARSET))
            printRowList.add(TXT_BOLD_OFF)
            printRowList.add(NEW_LINE)


            // Stock items row
            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            document.stockItems.forEach { stockItem ->
                // Code
                val code = stockItem.code
                val codeWrap = wrapStringUnicodeV2(code, padThreeCol[0])
                codeWrap.forEachIndexed { index, s ->
                    printRowList.add(padRight(s, padThreeCol[0]).toByteArray(CHARSET))
                    if (index == codeWrap.size - 1) {
                        printRowList.add(padLeft(BigDecimal.valueOf(stockItem.quantity.toDouble()).stripTrailingZeros().toPlainString(), padThreeCol[2]).toByteArray(CHARSET))
                        printRowList.add(padLeft(stockItem.uom.code, padThreeCol[1]).toByteArray(CHARSET))
                    }
                    printRowList.add(NEW_LINE)
                }
                // Name
                wrapStringUnicodeV2(stockItem.name, maxCharCount).forEach { s ->
                    printRowList.add(s.toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                // Batch
                printRowList.add(padRight("Batch", padHalf).toByteArray(CHARSET))
                printRowList.add(padRight(": ${stockItem.batch}", padHalf).toByteArray(CHARSET))
                printRowList.add(NEW_LINE)
                // Reason
                printRowList.add(TXT_BOLD_ON)
                wrapStringUnicodeV2(stockItem.reason, maxCharCount).forEach { s ->
                    printRowList.add(padRight(s, padHalf).toByteArray(CHARSET))
                    printRowList.add(NEW_LINE)
                }
                printRowList.add(TXT_BOLD_OFF)
                printRowList.add(NEW_LINE)
            }


            printRowList.add(divider)
            printRowList.add(NEW_LINE)

            // Signatory
            printRowList.add(padRight("Issued By", padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("Goods Taken By", padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(padRight("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            // padHalf - 1 plus padHalf + 1 keeps the line at full width while the longer
            // right-hand label gets the spare column.
            printRowList.add(padRight("Confirmed By", padHalf - 1).toByteArray(CHARSET))
            printRowList.add(padLeft("Stock Received By", padHalf + 1).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)

            printRowList.add(padRight("(Customer)", padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("(Warehouse)", padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(padRight("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))
            printRowList.add(padLeft("_".repeat(padHalf - 1), padHalf).toByteArray(CHARSET))

            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)

            printRowList.add(TXT_ALIGN_CT)

            // Same QR handling as the customer return copy: a null result is skipped, and an
            // encoder exception aborts the print through the catch.
            val qrCode = generateQRCode(document.number, qrCodeWidth)
            if (qrCode != null) printRowList.add(qrCode)

            val c = Calendar.getInstance().time
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedDate: String = df.format(c)

            printRowList.add(NEW_LINE)
            printRowList.add("COMPANY COPY".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(NEW_LINE)
            printRowList.add("Printed on: $formattedDate".toByteArray(CHARSET))
            printRowList.add(NEW_LINE)
            printRowList.add(TXT_ALIGN_LT)

            printRowList.add(divider)
            printRowList.add(NEW_LINE)
            var msg = ""
            for (lf in 1..5) {
                msg += "\n"
            }
            printRowList.add(msg.toByteArray(CHARSET))
            printRowList.add(PAPER_CUT)



            printRowList.forEach { element -> outputStream!!.write(element) }
            outputStream!!.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw Exception(e.message)
        }
    }


    /**
     * Encodes content as a QR bitmap of the given width and a fixed height of 200 pixels using the
     * journeyapps BarcodeEncoder, then converts it to printer raster bytes. Returns null when
     * decodeBitmap rejects the size; encoding errors surface as WriterException.
     */
    @Throws(WriterException::class)
    private fun generateQRCode(content: String, width: Int): ByteArray? {
        val encoder = BarcodeEncoder()
        val bitmap = encoder.encodeBitmap(content, BarcodeFormat.QR_CODE, width, 200)

        return Utils.decodeBitmap(bitmap)
    }

    // ESC/POS "GS !" character size command
    private fun magnify(width: Int, height: Int): ByteArray {
        return byteArrayOf(29, 33, ((width - 1) * 16 + (height - 1)).toByte())
    }

    /**
     * Turns a Bitmap into a raster command in four steps. Pixels become '0' or '1' characters,
     * each group of eight becomes two hex digits, a header string is placed before the hex rows,
     * and every hex string is converted back to bytes and joined.
     */
    object Utils {
        /**
         * The two tables are read in parallel: position i of hexStr is the hex digit for value i,
         * and binaryArray[i] is the same value written as four binary characters.
         */
        private val hexStr = "0123456789ABCDEF"
        private val binaryArray = arrayOf(
            "0000",
            "0001",
            "0010",
            "0011",
            "0100",
            "0101",
            "0110",
            "0111",
            "1000",
            "1001",
            "1010",
            "1011",
            "1100",
            "1101",
            "1110",
            "1111"
        )

        /**
         * Joins arrays in list order. The first pass sums their lengths, and the second copies
         * each array at a running offset. A null element throws at the !! in the first pass.
         */
        private fun sysCopy(srcArrays: List<ByteArray?>): ByteArray {
            var len = 0
            for (srcArray in srcArrays) {
                len += srcArray!!.size
            }
            val destArray = ByteArray(len)
            var destLen = 0
            for (srcArray in srcArrays) {
                System.arraycopy(srcArray, 0, destArray, destLen, srcArray!!.size)
                destLen += srcArray.size
            }
            return destArray
        }

        /**
         * A digit's position in hexStr is its value. Any character outside the upper-case digits
         * gives -1, which is why hexStringToBytes upper-cases its input first; Integer.toHexString
         * produces lower-case letters.
         */
        private fun charToByte(c: Char): Byte {
            return hexStr.indexOf(c).toByte()
        }

        /**
         * translate hex code to byte
         */
        private fun hexStringToBytes(hexString: String?): ByteArray? {
            // A null or empty string gives null. An odd-length string loses its last digit because
            // the length is halved with integer division.
            if (hexString == null || hexString == "") {
                return null
            }
            val hexStr = hexString.uppercase(Locale.getDefault())
            val length = hexStr.length / 2
            val hexChars = hexStr.toCharArray()
            val d = ByteArray(length)
            for (i in 0 until length) {
                val pos = i * 2
                // Each pair of digits forms one byte. For example, "A3": A is 10, shifted left
                // four bits gives 160, OR 3 gives 163, stored as the signed byte -93.
                d[i] = (charToByte(hexChars[pos]).toInt() shl 4 or charToByte(hexChars[pos + 1]).toInt()).toByte()
            }
            return d
        }

        /**
         * Converts a bitmap into one byte array: a header followed by the packed pixel rows.
         * Returns null when a row needs more than 255 bytes or the image has more than 255 rows.
         */
        fun decodeBitmap(bmp: Bitmap): ByteArray? {
            val bmpWidth = bmp.width
            val bmpHeight = bmp.height
            val list: MutableList<String> = ArrayList() //binaryString list
            val listByte: MutableList<ByteArray> = ArrayList()
            // Each row is padded with '0' bits to a multiple of eight. For example, a width of 100
            // leaves 4, so four zeros are added and each row becomes 104 bits, or 13 bytes.
            val zeroCount = bmpWidth % 8
            var zeroStr = ""
            if (zeroCount > 0) {
                for (i in 0 until 8 - zeroCount) zeroStr = "${zeroStr}0"
            }

            for (i in 0 until bmpHeight) {
                val sb = StringBuffer()
                for (j in 0 until bmpWidth) {
                    // getPixel returns a packed ARGB int; the shifts pull out red, green and blue,
                    // and alpha is not examined.
                    val color = bmp.getPixel(j, i)
                    val r = color shr 16 and 0xff
                    val g = color shr 8 and 0xff
                    val b = color and 0xff
                    // if color close to white, bit='0', else bit='1'
                    if (r > 160 && g > 160 && b > 160) sb.append("0") else sb.append("1")
                }
                if (zeroCount > 0) {
                    sb.append(zeroStr)
                }
                list.add(sb.toString())
                listByte.add(sb.toString().toByteArray())
            }
            // Every row string has a length that is a multiple of eight because of the padding
            // above, which binaryListToHexStringList relies on.
            val bmpHexList = binaryListToHexStringList(list)
            val commandHexString = "1D763000"
            var widthHexString =
                Integer.toHexString(if (bmpWidth % 8 == 0) bmpWidth / 8 else bmpWidth / 8 + 1)
            // Bytes per row must fit in two hex digits, at most 255, or null is returned. One
            // digit is zero-padded, and "00" is appended so the value becomes two bytes, low byte
            // first. For example, a width of 200 needs 25 bytes, giving "19" and then "1900".
            if (widthHexString.length > 2) {
                Log.e("decodeBitmap error", " width is too large")
                return null
            } else if (widthHexString.length == 1) {
                widthHexString = "0$widthHexString"
            }
            widthHexString += "00"
            // Height is encoded the same way and is limited to 255 rows; generateQRCode's 200
            // pixels becomes "c800".
            var heightHexString = Integer.toHexString(bmpHeight)
            if (heightHexString.length > 2) {
                Log.e("decodeBitmap error", " height is too large")
                return null
            } else if (heightHexString.length == 1) {
                heightHexString = "0$heightHexString"
            }
            heightHexString += "00"
            val commandList: MutableList<String> = ArrayList()
            // The header string comes first, followed by one hex string per pixel row;
            // hexList2Byte keeps this order.
            commandList.add(commandHexString + widthHexString + heightHexString)
            Log.d(
                "decodeBitmap Command ",
                " :" + commandHexString + " W: " + widthHexString + " H: " + heightHexString
            )
            commandList.addAll(bmpHexList)
            Log.d("decodeBitmap Command ", " msg :" + bmpHexList)
            return hexList2Byte(commandList)
        }

        /**
         * binaryListToHexStringList
         */
        private fun binaryListToHexStringList(list: List<String>): List<String> {
            // Cuts each row into eight-character groups and converts each group to two hex digits.
            // substring would throw on a row whose length is not a multiple of eight.
            val hexList: MutableList<String> = ArrayList()
            for (binaryStr in list) {
                val sb = StringBuffer()
                for (i in 0 until binaryStr.length step 8) {
                    val str = binaryStr.substring(i, i + 8)
                    val hexString = myBinaryStrToHexString(str)
                    sb.append(hexString)
                }
                hexList.add(sb.toString())
            }
            return hexList
        }

        /**
         * binaryStringToHexString
         */
        private fun myBinaryStrToHexString(binaryStr: String): String {
            // Looks up each four-character half in binaryArray and appends the matching hexStr
            // digit; "10100011" gives "A3". A half that is not made of binary digits adds nothing,
            // so the result is shorter.
            var hex = ""
            val f4 = binaryStr.substring(0, 4)
            val b4 = binaryStr.substring(4, 8)
            for (i in binaryArray.indices) {
                if (f4 == binaryArray[i]) hex += hexStr.substring(i, i + 1)
            }
            for (i in binaryArray.indices) {
                if (b4 == binaryArray[i]) hex += hexStr.substring(i, i + 1)
            }
            return hex
        }

        /**
         * hex to byte[]
         */
        private fun hexList2Byte(list: List<String>): ByteArray {
            // Converts each hex string separately and then concatenates all the pieces with
            // sysCopy, logging every string on the way.
            val commandList: MutableList<ByteArray?> = ArrayList()
            for (hexString in list) {
                commandList.add(hexStringToBytes(hexString))
                Log.d("decodeBitmap Command ", " hex:$hexString")
            }
            return sysCopy(commandList)
        }
    }

    /**
     * Left-justifies s in a field of n characters by adding trailing spaces; padRight("QTY", 6) is
     * "QTY   ". Longer strings are returned whole, never cut. n must be at least 1, since a zero
     * or negative width makes the format string invalid and String.format throws. The width counts
     * characters, while wrapStringUnicodeV2 counts GB18030 bytes, and the two differ for
     * multi-byte characters.
     */
    private fun padRight(s: String, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-justifies s in a field of n characters by adding leading spaces; padLeft("QTY", 6) is
     * "   QTY". The same rules on long strings and on n apply as for padRight.
     */
    private fun padLeft(s: String, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    /**
     * Builds one string with deliminator inserted before a character whenever the current row's
     * GB18030 byte count, plus one, would exceed length. For example, "abcd" with length 4 gives
     * "abc", then the deliminator, then "d".
     */
    private fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var rowStr = ""
        val allChar = s.toCharArray()
        val length1 = allChar.size
        for (i in 0 until length1) {
            val tempStr = "$rowStr${allChar[i]}"
            var tempStrLength = 0
            try {
                val utf8Bytes = tempStr.toByteArray(CHARSET)
                tempStrLength = utf8Bytes.size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (tempStrLength + 1 > length) {
                result += "$deliminator${allChar[i]}"
                rowStr = ""
            } else {
                result += allChar[i]
                rowStr += allChar[i]
            }
        }
        return result
    }

    /**
     * Splits text into rows at spaces and starts a new row when the current row's GB18030 byte
     * count plus the next word's would exceed width. Each word is stored with a trailing space,
     * which counts in the comparison and is trimmed at the end. Words are never broken, so a word
     * longer than width gets a row of its own. For example, at width 10, "Hello big world" gives
     * "Hello " (6) plus "big" (3), which fits; "world" would bring 10 to 15, so the result is
     * "Hello big" and "world".
     */
    private fun wrapStringUnicodeV2(text: String, width: Int): ArrayList<String> {
        val arrayList = arrayListOf<String>()

        // Splitting on a single space turns consecutive spaces into empty words, each adding
        // another space to the row. Empty text gives one empty row, which callers print as a blank
        // line.
        val wordArray = text.split(" ")

        var currentIndex = 0

        for (word in wordArray) {
            // The first word opens the first row without any width or line-break check, so a line
            // break inside it is kept inside that row.
            if (arrayList.isEmpty()) {
                arrayList.add("$word ")
            } else {
                val currentString = arrayList[currentIndex]
                // Words containing a line break are split onto separate rows
                if (word.contains("\n")) {
                    // For a word containing line breaks, every piece except the last ends its row
                    // and opens a new one, and the last piece continues on the new row. For
                    // example, row "Note " with word "a\nb" at width 20 gives rows "Note a" and
                    // "b". The width checks here compare against the row as it was before this
                    // word.
                    val splitArray = word.split("\n")
                    splitArray.forEachIndexed { i, w ->
                        if (i == splitArray.size - 1) {
                            arrayList[currentIndex] = "${arrayList[currentIndex]}${w} "
                        } else {
                            // A piece that does not fit goes on a row of its own, and another row
                            // is opened after it.
                            if ((currentString.toByteArray(CHARSET)).size + w.toByteArray(CHARSET).size > width) {
                                arrayList.add("")
                                currentIndex += 1
                                arrayList[currentIndex] = "${arrayList[currentIndex]}${w} "

                                arrayList.add("")
                                currentIndex += 1
                            } else {
                                arrayList[currentIndex] = "${arrayList[currentIndex]}${w} "

                                arrayList.add("")
                                currentIndex += 1
                            }
                        }
                    }
                } else {
                    // The check uses the row with its trailing space, so a row fills only while
                    // its bytes plus the new word, without that word's own space, stay within
                    // width.
                    if ((currentString.toByteArray(CHARSET)).size + word.toByteArray(CHARSET).size > width) {
                        arrayList.add("")
                        currentIndex += 1
                    }
                    arrayList[currentIndex] = "${arrayList[currentIndex]}${word} "
                }
            }
        }

        // trim removes the space added after the last word of each row, plus any leading spaces
        // left by empty words.
        arrayList.forEachIndexed { i, s ->
            arrayList[i] = s.trim()
        }

        return arrayList
    }

    companion object {
        /**
         * All text, including dividers and line feeds, is encoded with GB18030. ASCII characters
         * are one byte each in it, so for plain ASCII the byte-based wrapping equals the character
         * count.
         */
        private val CHARSET = Charset.forName("GB18030")

        /**
         * The constants built on 27, 33 are the ESC ! print-mode command, which sets the whole
         * mode byte at once, so each one cancels any size or bold set by an earlier one.
         */
        private val TXT_SMALL = byteArrayOf(27, 33, 1)

        private val TXT_NORMAL = byteArrayOf(27, 33, 0)

        private val TXT_2HEIGHT = byteArrayOf(27, 33, (16 or 8 or 1).toByte())

        private val TXT_2WIDTH = byteArrayOf(27, 33, 32)

        private val TXT_2SIZE = byteArrayOf(27, 33, (16 or 8 or 32 or 1).toByte())

        private val TXT_4SQUARE = byteArrayOf(27, 33, (32 or 16).toByte())

        private val TXT_UNDERLINE_OFF = byteArrayOf(27, 45, 0)

        private val TXT_UNDERLINE_ON = byteArrayOf(27, 45, 1)

        private val TXT_UNDERLINE2_ON = byteArrayOf(27, 45, 2)

        private val TXT_BOLD_ON = byteArrayOf(27, 33, (0 or 8).toByte())

        /**
         * These are the same bytes as TXT_NORMAL, so turning bold off also clears any enlarged
         * size.
         */
        private val TXT_BOLD_OFF = byteArrayOf(27, 33, 0)

        private val TXT_FONT_A = byteArrayOf(27, 77, (0 or 72).toByte())

        private val TXT_FONT_B = byteArrayOf(27, 77, 1)

        /**
         * The ESC a alignment command stays in force for the following lines until it is sent
         * again, which is why each centred block ends with TXT_ALIGN_LT.
         */
        private val TXT_ALIGN_LT = byteArrayOf(27, 97, 0)

        private val TXT_ALIGN_CT = byteArrayOf(27, 97, 1)

        private val TXT_ALIGN_RT = byteArrayOf(27, 97, 2)

        private val PAPER_CUT = byteArrayOf(0, 29, 86, 1, 0)
        /**
         * A single line-feed byte; under ESC/POS it prints the buffered line and moves to the next
         * one.
         */
        private val NEW_LINE = "\n".toByteArray(CHARSET)

    }
}
