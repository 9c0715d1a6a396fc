package com.zentenia.nicl.model

/** A tube type chosen for one entry row, with how many were drawn. */
class TubeeModel(var pname: String, var qty: Int, var tid: Int)
