package com.zentenia.nicl.helper;

/**
 * One entry row of the add-patients form: the patient, the draw locality, the attachment and the
 * tubes drawn ("pid_tubeid_qty" entries joined by '@', and their summary text).
 */
public class PatientModel {
    private String name;
    private String dob;
    private String pid;
    private String locaLITY;
    private String image;
    private String imgname;
    private String ttub;
    private String tubtext;

    public PatientModel(String name, String dob, String pid, String locaLITY, String image, String imgname, String ttub, String tubtext) {
        this.name = name;
        this.dob = dob;
        this.pid = pid;
        this.locaLITY = locaLITY;
        this.image = image;
        this.imgname = imgname;
        this.ttub = ttub;
        this.tubtext = tubtext;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getLocaLITY() { return locaLITY; }
    public void setLocaLITY(String locaLITY) { this.locaLITY = locaLITY; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getImgname() { return imgname; }
    public void setImgname(String imgname) { this.imgname = imgname; }
    public String getTtub() { return ttub; }
    public void setTtub(String ttub) { this.ttub = ttub; }
    public String getTubtext() { return tubtext; }
    public void setTubtext(String tubtext) { this.tubtext = tubtext; }
}
