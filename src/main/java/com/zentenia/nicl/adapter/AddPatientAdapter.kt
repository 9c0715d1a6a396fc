/*
 * Binds each PatientModel in mData to an editable form row, and writes the row's edits back into
 * that same model through text watchers, spinner and click listeners. The name field opens a
 * dialog over mPatientData that fills a row from an existing patient, and the add, remove and
 * tube-selection clicks go to mHandler. Attachments and tube choices are made in other screens:
 * before each one starts, the adapter puts itself, the row's views and its position into static
 * fields or a listener there. The result comes back through onImagePicked, onFilesSelected or
 * onTubesChosen, which write into mData at the position that was passed out.
 */
package com.zentenia.nicl.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.zentenia.nicl.R
import com.zentenia.nicl.activity.FileSelectionActivity2
import com.zentenia.nicl.activity.TubeDialog
import com.zentenia.nicl.helper.ImagePicker2
import com.zentenia.nicl.helper.PatientModel
import com.zentenia.nicl.interfaces.IMyPatientHandler
import com.zentenia.nicl.model.AddPatientData
import com.zentenia.nicl.model.TubeData
import com.zentenia.nicl.model.TubeeModel

import java.io.File
import java.util.ArrayList

/**
 * mData holds one model per form row and is edited in place; mPatientData is the list offered in
 * the picker dialog; tubeData is passed on for tube selection.
 */
class AddPatientAdapter(
    private val mContext: Context,
    private var mData: ArrayList<PatientModel>,
    private var mPatientData: ArrayList<AddPatientData>,
    private var tubeData: ArrayList<TubeData>,
    private val mHandler: IMyPatientHandler
) : RecyclerView.Adapter<AddPatientAdapter.AddPatientAdapterViewHolder>(), ImagePicker2.Picker, TubeDialog.Clicks, FileSelectionActivity2.FilePicker {
    private var edit: EditText? = null
    /**
     * Index 0 is a prompt entry, and the binding loop selects by index into this same array, so
     * spinner positions and array indices match.
     */
    var localities = arrayOf("Select Locality", "LAM", "LH", "RAM", "RH", "OTHER")
    /**
     * Both image lists are cleared on every pick, so each holds at most the latest path or file
     * name, not one per row.
     */
    var myImagePathList: ArrayList<String> = ArrayList<String>()
    var myImageList: ArrayList<String> = ArrayList<String>()
    var imgPath = ""
    /**
     * Set by showDialog to the last chosen patient id, one value for the whole adapter rather than
     * per row.
     */
    var pid = ""

    /**
     * Returns the adapter's own list reference, so the edits the watchers and callbacks make are
     * visible to the caller.
     */
    public fun getData(): java.util.ArrayList<com.zentenia.nicl.helper.PatientModel> {
        return mData
    }

    class AddPatientAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var patientName: EditText = itemView.findViewById(R.id.etPatientName)
        var etPatientId: EditText = itemView.findViewById(R.id.etPatientId)
        var patientDob: EditText = itemView.findViewById(R.id.etPatientDob)
        var spinnerLocality: Spinner = itemView.findViewById(R.id.spinnerLocality)
        var spinnerDraw: EditText = itemView.findViewById(R.id.etTubeDrawn)
        var addPatientButton: TextView = itemView.findViewById(R.id.tvAddPatient)
        var removeFileButton: ImageView = itemView.findViewById(R.id.imgDelete)
        var selectFileName: TextView = itemView.findViewById(R.id.txtFileName)
        var removeButton: Button = itemView.findViewById(R.id.btnRemoveRow)
        var imageCamer: ImageView = itemView.findViewById(R.id.imgCamera)
        var imageFile: ImageView = itemView.findViewById(R.id.imgFile)
        var removeLayout: RelativeLayout = itemView.findViewById(R.id.layoutSelected)
        /**
         * Kept on the holder so the next bind of this view can remove it before adding its own.
         */
        var nameWatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddPatientAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.add_patient_raw, parent, false)
        return AddPatientAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddPatientAdapterViewHolder, position: Int) {
        val localityAdapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, localities)
        localityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        holder.spinnerLocality!!.setAdapter(localityAdapter)
        // The watcher of the view's previous bind would write this bind's text into that row.
        holder.patientName.removeTextChangedListener(holder.nameWatcher)
        holder.etPatientId.removeTextChangedListener(holder.nameWatcher)
        holder.patientDob.removeTextChangedListener(holder.nameWatcher)
        // A row with an empty name is treated as blank: its attachment is hidden and its locality
        // is not restored, and its fields show what its model holds, not the view's previous row.
        if (mData[position].name != "") {
            holder.patientName!!.setText(mData[position].name)
            holder.patientDob!!.setText(mData[position].dob)
            holder.etPatientId.setText(mData[position].pid)
            holder.spinnerDraw!!.setText(mData[position].tubesText)
            holder.selectFileName!!.setText(mData[position].imgname)

            // A non-empty image path means the row has an attachment, so its selected-file layout
            // is shown.
            if (mData[position].image != "") {
                holder.removeLayout!!.setVisibility(View.VISIBLE)
            } else {
                holder.removeLayout.setVisibility(View.GONE)
            }
            // Matching is by exact string. A value not in localities leaves the spinner on its
            // current item.
            for (i in localities.indices) {
                if (localities[i] == mData[position].locality) {
                    holder.spinnerLocality!!.setSelection(i)
                }
            }
        } else {
            holder.patientName.setText(mData[position].name)
            holder.patientDob.setText(mData[position].dob)
            holder.etPatientId.setText(mData[position].pid)
            holder.spinnerDraw.setText(mData[position].tubesText)
            holder.removeLayout!!.setVisibility(View.GONE)
        }

        // A new watcher is made on every bind so that it writes to the current position; it is
        // stored on the holder so it can be detached on rebind.
        holder.nameWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The name, id and dob fields share this watcher, so an edit to any of them is
                // stored. Only non-empty text updates the model, so clearing a field keeps the
                // previous name, id and dob in mData.
                if (s.toString() != "") {
                    mData?.get(position)?.name = holder.patientName!!.text.toString()
                    mData?.get(position)?.setPid(holder.etPatientId!!.text.toString())
                    mData?.get(position)?.dob = (holder.patientDob!!.text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }
        holder.patientName.addTextChangedListener(holder.nameWatcher)
        holder.etPatientId.addTextChangedListener(holder.nameWatcher)
        holder.patientDob.addTextChangedListener(holder.nameWatcher)

        holder.spinnerDraw!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        holder.selectFileName!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // setAdapter and setSelection can fire this listener, so the spinner's current string, the
        // prompt entry included, is stored as the row's locality.
        holder.spinnerLocality?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position1: Int, id: Long) {
                mData[position].setLocality(holder.spinnerLocality!!.getSelectedItem().toString())
            }
        })
        holder.patientName!!.setOnClickListener(View.OnClickListener { showDialog(holder, position) })
        // The handler gets the full patient list and this row's holder; what it does with them is
        // up to the handler.
        holder.addPatientButton!!.setOnClickListener(View.OnClickListener {
            if (mHandler != null) {
                mHandler.addNewPatient(mPatientData, holder)
            }
        })
        holder.spinnerDraw!!.setOnClickListener(View.OnClickListener {
            if (mHandler != null) {
                // TubeDialog gets the row's position and drawn-tube field through static fields,
                // and onTubesChosen later writes back through them.
                TubeDialog.clicks = this@AddPatientAdapter
                TubeDialog.position = position
                TubeDialog.text = holder.spinnerDraw
                // The handler opens the tube choice with tubeData, and the result comes back
                // through onTubesChosen using the static fields set just above.
                mHandler.selectTubeName(tubeData, holder)
            }
        })
        holder.removeButton!!.setOnClickListener(View.OnClickListener {
            // A remove is only passed on while there is more than one row, so the form always
            // keeps at least one.
            if (mData.size > 1) {
                if (mHandler != null) {
                    mHandler.removeRow(position)
                }
            }
        })

        // Hides the layout and drops the attachment from the row, so it is not sent.
        holder.removeFileButton.setOnClickListener(View.OnClickListener { v: View? ->
            holder.removeLayout!!.setVisibility(View.GONE)
            mData[position].image = ""
            mData[position].imgname = ""
        })

        // The row's layout, file-name view, delete icon, position and this adapter are stored in
        // ImagePicker2's static fields before its activity is started; onImagePicked gets the
        // views and position back.
        holder.imageCamer.setOnClickListener(View.OnClickListener {
            ImagePicker2.relativeLayout = holder.removeLayout
            ImagePicker2.textView = holder.selectFileName
            ImagePicker2.imageView = holder.removeFileButton
            ImagePicker2.poss = position
            ImagePicker2.picker = this
            mContext.startActivity(Intent(mContext, ImagePicker2::class.java))
        })

        holder.imageFile.setOnClickListener(View.OnClickListener {
            // Registers this adapter and the row's views and position, so onFilesSelected can
            // update this row.
            FileSelectionActivity2.setOnFilePickListener(
                this,
                holder.removeLayout, holder.selectFileName, holder.removeFileButton, position
            )
            mContext.startActivity(
                Intent(mContext, FileSelectionActivity2::class.java)
                    .putExtra("filter", "file")
            )
        })
    }

    /**
     * Lists every mPatientData name in order, so the dialog's index "which" is also the index into
     * mPatientData. For example, tapping the third name copies mPatientData[2] into the row.
     */
    fun showDialog(holder: AddPatientAdapterViewHolder, position: Int) {
        val builderSingle = AlertDialog.Builder(mContext)
        builderSingle.setIcon(R.drawable.ic_launcher_logo)
        builderSingle.setTitle("Select Any Patient-")
        Log.e("patient name", "" + mPatientData.size)
        val arrayAdapter =
            ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice)
        for (n in mPatientData) {
            Log.e("patient id", n.patient_id)
            arrayAdapter.add(n.patient_name)
        }
        builderSingle.setNegativeButton(
            "cancel"
        ) { dialog, which -> dialog.dismiss() }
        builderSingle.setAdapter(
            arrayAdapter
        ) { dialog, which ->
            holder.patientName!!.setText(mPatientData[which].patient_name)
            holder.patientDob!!.setText(mPatientData[which].patient_dob)
            holder.etPatientId!!.setText(mPatientData[which].patient_id)
            mData[position].setPid(mPatientData[which].patient_id);
            mData[position].setDob(mPatientData[which].patient_dob)
            pid = mPatientData[which].patient_id;
        }
        builderSingle.show()
    }


    /**
     * Replaces all three lists and redraws every row. A null mDatanew throws NullPointerException
     * at the !! before anything is replaced.
     */
    fun swapData(
        mDatanew: ArrayList<PatientModel>?,
        patientsArray: ArrayList<AddPatientData>,
        tubeDataArrayList: ArrayList<TubeData>,
        Recyc: RecyclerView
    ) {
        mData = mDatanew!!
        mPatientData = patientsArray
        tubeData = tubeDataArrayList

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // One form row per PatientModel.
        return mData.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onImagePicked(
        bitmap: Bitmap?,
        imagePath: String?,
        relativeLayout: RelativeLayout,
        textView: TextView,
        imageView: ImageView,
        poss: Int
    ) {
        // A null or empty path is ignored and leaves the row and both image lists unchanged.
        if (!TextUtils.isEmpty(imagePath)) {
            myImageList.clear()
            myImagePathList.clear()
            imgPath = imagePath!!
            // Keeps the text after the last '/': "/sdcard/Pictures/a.jpg" gives "a.jpg"; a path
            // with no '/' gives lastIndexOf -1, so the whole path is kept.
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            myImageList.add(imgPath)
            relativeLayout?.visibility = View.VISIBLE
            // The picked path is written to the row whose position was stored before the picker
            // started, not to whichever row the views now show.
            mData[poss].image = imgPath
            mData[poss].imgname = fileName
            myImagePathList.add(fileName)
            textView?.text = fileName
            if (myImageList.size > 0) {
                val sb = StringBuilder()
                for (s in myImageList) {
                    sb.append(s + "\n")
                }
            }
        }
    }

    override fun onFilesSelected(
        resultFileList: ArrayList<File>?,
        relativeLayout: RelativeLayout,
        textView: TextView,
        imageView: ImageView,
        poss: Int
    ) {
        // Only the first selected file is used. A null list makes imgPath "", so the row is left
        // alone, but the image lists are still cleared.
        imgPath = resultFileList?.get(0)?.path ?: ""
        myImageList.clear()
        myImagePathList.clear()
        if (!TextUtils.isEmpty(imgPath)) {
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            myImageList.add(imgPath)
            myImagePathList.add(fileName)
            relativeLayout?.visibility = View.VISIBLE
            // As in onImagePicked, the file's path and name become the row's attachment and
            // replace any earlier one.
            mData[poss]?.image = imgPath
            mData[poss]?.imgname = fileName
            textView?.text = fileName
            if (myImageList.size > 0) {
                val sb = StringBuilder()
                for (s in myImageList) {
                    sb.append(s + "\n")
                }
            }
        }
    }

    // Builds the tube summary text and the '@'-separated "pid_tid_qty" entries for the row
    override fun onTubesChosen(list: ArrayList<TubeeModel>, text: TextView, position: Int?) {
        var temp = ""
        var ttdata = ""
        for (a in list) {

            // Entries in the summary are joined with no separator: names "A" and "B" with qtys 2
            // and 1 give "A_2B_1".
            temp += a.pname + "_" + a.qty
            // The row's own patient id, "" until a patient is picked. For example, pid "P1" with
            // tids 5 and 7 and qtys 2 and 1 gives "@P1_5_2@P1_7_1", stored as "P1_5_2@P1_7_1".
            val entry = mData[position!!].pid + "_" + a.tid + "_" + a.qty
            ttdata += "@" + entry
        }
        // text is the drawn-tube field stored in TubeDialog.text when it was clicked, so the
        // summary shows in that row.
        text.text = temp
        // substring(1) drops the leading '@'. An empty list leaves ttdata as "", and substring(1)
        // then throws StringIndexOutOfBoundsException.
        val tubesDrawn = ttdata.substring(1)
        // position must not be null; it is TubeDialog.position, which is set when the drawn-tube
        // field is clicked.
        mData[position!!].tubesDrawn = tubesDrawn
        // tubesText is what a later bind puts back into the drawn-tube field, and tubesDrawn holds
        // the encoded entries.
        mData[position].tubesText = temp
    }
}
