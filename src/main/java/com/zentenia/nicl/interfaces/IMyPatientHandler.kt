package com.zentenia.nicl.interfaces

import com.zentenia.nicl.adapter.AddPatientAdapter
import com.zentenia.nicl.model.AddPatientData
import com.zentenia.nicl.model.TubeData

/** What the add-patients rows ask of their screen. */
interface IMyPatientHandler {
    fun selectPatientName(data: ArrayList<AddPatientData>)
    fun selectTubeName(data: ArrayList<TubeData>, holder: AddPatientAdapter.AddPatientAdapterViewHolder)
    fun addNewPatient(data: ArrayList<AddPatientData>, holder: AddPatientAdapter.AddPatientAdapterViewHolder)
    fun removeRow(position: Int)
}
