package com.zentenia.nicl.model

class AddPatientData {
    var patient_id: String = ""
    var patient_name: String = ""
    var patient_dob: String = ""
    var clientId: String = ""
}
