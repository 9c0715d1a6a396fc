package com.zentenia.nicl.model

class TechnicialModel(var tech_id: String, var tech_name: String)
