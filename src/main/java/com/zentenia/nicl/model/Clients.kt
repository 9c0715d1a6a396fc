package com.zentenia.nicl.model

/**
 * One stop on the technician's route, as the client list shows it.
 */
class Clients {
    var clientId: String = ""
    var clientName: String = ""
    var clientPhone: String = ""
    var address: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var distance: String = ""
    var status: String = ""
    var statusName: String = ""
    var totalOrders: String = ""
    var totalCollected: Int = 0
    var selected: Boolean = false
    var clienttransfer: String = ""
    var drawtimepicture: Int = 0
    var warningstatus: Int = 0
    var clientTypeStatus: Int = 0
    var client_type: String = ""
    var servicehub_name: String = ""
    var stat_order: Int = 0
    var elapsed_time: String = ""
    var requested_draw_time: String = ""
    var visitClientId: String = ""
    var orderids: String = ""
    var validate: Boolean = false
    var validValue: Int = 0
}
