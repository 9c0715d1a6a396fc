package com.zentenia.nicl.model

class Order(var orderId: String, var clientName: String, var primeInsuranceId: String)
