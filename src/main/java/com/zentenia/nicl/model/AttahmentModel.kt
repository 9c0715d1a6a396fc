package com.zentenia.nicl.model

/** A row's attachment: the file path and the patient it belongs to. */
class AttahmentModel(var img: String, var pid: String)
