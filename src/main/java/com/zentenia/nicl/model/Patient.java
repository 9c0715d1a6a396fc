package com.zentenia.nicl.model;

import java.util.Comparator;

/**
 * One patient of a client visit, with the orders to draw for them.
 */
public class Patient {
    private int orderID;
    private String clientID = "";
    private String patientID = "";
    private String patientName = "";
    private int stat_order;
    private String elapsed_time = "";
    private String status = "";
    private String orderCode = "";
    private int orderType;
    private String labTestCode = "";
    private String orderIds = "";
    private String visitClientId = "";
    private String ordersArray = "[]";
    private String orderValidate = "";
    private String patientDob = "";
    private String totalOrders = "";
    private String room = "";
    private int drawTimePicture;
    private String drawTime = "";
    private int warningStatus;
    private String urgency = "";
    private String statusName = "";

    public int getOrderID() { return orderID; }
    public void setOrderID(int orderID) { this.orderID = orderID; }
    public String getClientID() { return clientID; }
    public void setClientID(String clientID) { this.clientID = clientID; }
    public String getPatientID() { return patientID; }
    public void setPatientID(String patientID) { this.patientID = patientID; }
    public String getPatientName() { return patientName; }
    public void setPatientName(String patientName) { this.patientName = patientName; }
    public int getStat_order() { return stat_order; }
    public void setStat_order(int stat_order) { this.stat_order = stat_order; }
    public String getElapsed_time() { return elapsed_time; }
    public void setElapsed_time(String elapsed_time) { this.elapsed_time = elapsed_time; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getOrderCode() { return orderCode; }
    public void setOrderCode(String orderCode) { this.orderCode = orderCode; }
    public int getOrderType() { return orderType; }
    public void setOrderType(int orderType) { this.orderType = orderType; }
    public String getLabTestCode() { return labTestCode; }
    public void setLabTestCode(String labTestCode) { this.labTestCode = labTestCode; }
    public String getOrderIds() { return orderIds; }
    public void setOrderIds(String orderIds) { this.orderIds = orderIds; }
    public String getVisitClientId() { return visitClientId; }
    public void setVisitClientId(String visitClientId) { this.visitClientId = visitClientId; }
    public String getOrdersArray() { return ordersArray; }
    public void setOrdersArray(String ordersArray) { this.ordersArray = ordersArray; }
    public String getOrderValidate() { return orderValidate; }
    public void setOrderValidate(String orderValidate) { this.orderValidate = orderValidate; }
    public String getPatientDob() { return patientDob; }
    public void setPatientDob(String patientDob) { this.patientDob = patientDob; }
    public String getTotalOrders() { return totalOrders; }
    public void setTotalOrders(String totalOrders) { this.totalOrders = totalOrders; }
    public String getRoom() { return room; }
    public void setRoom(String room) { this.room = room; }
    public int getDrawTimePicture() { return drawTimePicture; }
    public void setDrawTimePicture(int drawTimePicture) { this.drawTimePicture = drawTimePicture; }
    public String getDrawTime() { return drawTime; }
    public void setDrawTime(String drawTime) { this.drawTime = drawTime; }
    public int getWarningStatus() { return warningStatus; }
    public void setWarningStatus(int warningStatus) { this.warningStatus = warningStatus; }
    public String getUrgency() { return urgency; }
    public void setUrgency(String urgency) { this.urgency = urgency; }
    public String getStatusName() { return statusName; }
    public void setStatusName(String statusName) { this.statusName = statusName; }

    public static Comparator<Patient> PatientNameAZComparator = (a, b) -> a.patientName.compareToIgnoreCase(b.patientName);

    public static Comparator<Patient> PatientNameZAComparator = (a, b) -> b.patientName.compareToIgnoreCase(a.patientName);

    public static Comparator<Patient> PatientRoomAscendingComparator = Patient::compareRooms;

    public static Comparator<Patient> PatientRoomDescendingComparator = (a, b) -> compareRooms(b, a);

    /** Room numbers compare as numbers ("12" before "101"); other room names as text. */
    private static int compareRooms(Patient a, Patient b) {
        try {
            return Long.compare(Long.parseLong(a.room.trim()), Long.parseLong(b.room.trim()));
        } catch (NumberFormatException e) {
            return a.room.compareToIgnoreCase(b.room);
        }
    }
}
