/*
 * Fills a list of orders, each row showing a 1-based number, the client name and a print icon. A
 * tap on the icon stores the row in selectedPos and asks the static
 * NewOrdersActivity.permissionHelper for permission, with this adapter as the callback. A grant
 * sends that order's id and primeInsuranceId to the single lab ZPL endpoint, and the link in an
 * "OK" reply is handed to Utils.downloadFile. Both kinds of denial show the same alert.
 * selectedPos is the only state linking the tap to the later callback.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zentenia.nicl.R
import com.zentenia.nicl.activity.NewOrdersActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.PermissionHelper
import com.zentenia.nicl.helper.Utils
import com.zentenia.nicl.model.Order
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Adapter for the order list. Tapping a row's print icon asks for storage permission through
 * NewOrdersActivity.permissionHelper, and a grant fetches that order's file.
 */
public class OrderPrintBarsAdapter (context: Context, val resId: Int, val orderList: ArrayList<Order>) : ArrayAdapter<Order>(context, resId), PermissionHelper.PermissionCallback {
    /**
     * It is cast to Activity for the alerts and the UI-thread reply, so the adapter must be built
     * with an Activity.
     */
    var mContext:Context;
    /**
     * Set on each tap and read when permission is granted; a second tap before the answer replaces
     * it, so the last tapped row is the one fetched.
     */
    var selectedPos=0;
    override fun getCount(): Int {
        // Rows come from orderList, since the ArrayAdapter base was given no items.
        return orderList.size;
    }
    init {
        this.mContext=context;
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view : View?;
        var viewHolder : ViewHolder;
        // A new row looks up its views once and keeps them in the tag; a recycled row reuses that
        // holder.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context);
            view = inflater.inflate(resId, parent, false);
            viewHolder = ViewHolder();
            viewHolder.txtCount=view?.findViewById(R.id.txtCount);
            viewHolder.txtName=view?.findViewById(R.id.txtName);
            viewHolder.imgPrint=view?.findViewById(R.id.imgPrint);
            view?.tag = viewHolder;
        } else {
            view = convertView;
            viewHolder = view.tag as ViewHolder;
        }
        viewHolder.txtCount?.setText((position+1).toString());
        var client_name = orderList[position].clientName;
        // Drops one trailing comma, so "Doe, Jane," shows as "Doe, Jane".
        if(client_name.endsWith(",")) {
            client_name = client_name.substring(0, client_name.length - 1);
        }
        viewHolder.txtName?.setText(client_name);
        // Set again on every bind, so a recycled row's icon uses the current position.
        viewHolder.imgPrint?.setOnClickListener {
            selectedPos=position;
            if(NewOrdersActivity.permissionHelper!=null) {
                NewOrdersActivity.permissionHelper?.request(this);
            }
        }
        return view as View;
    }
    override fun onPermissionGranted(requestCode: Int) {
        // The order's primeInsuranceId is what is sent as labid.
        getFile(orderList[selectedPos].orderId,orderList[selectedPos].primeInsuranceId);
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity,"You need to allow Write Storage Permission","Write Permission");
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity,"You need to allow Write Storage Permission","Write Permission");
    }
    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?, requestCode: Int) {

    }
    class ViewHolder {
        internal var txtCount : TextView? = null;
        internal var txtName : TextView? = null;
        internal var imgPrint : ImageView? = null;
    }
    private fun getFile(order_id: String,labid: String) {
        // Names and values pair by index, giving the fields order_id and labid.
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(arrayOf("order_id","labid"), arrayOf(order_id,labid));
        val handler =WebServiceHandler(mContext);
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("SingleZPL", response);
                (mContext as Activity).runOnUiThread {
                    // Any status other than "OK", and a reply that is not the JSON expected, shows
                    // the alert. An "OK" reply must carry "link".
                    try {
                        val jsonObject = JSONObject(response);
                        if (jsonObject.getString("status") == "OK") {
                            val link = jsonObject.getString("link");
                            Utils.downloadFile(link,mContext as Activity,false);
                        } else {
                            MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File");
                        }
                    } catch (e: JSONException) {
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File");
                    }
                }
            }
        });
        // The listener is set before the post, so the reply has its handler.
        handler.post(AppConstants.URL_GET_SINGLE_LAB_ZPL_FILE, builder, true);
    }
}
