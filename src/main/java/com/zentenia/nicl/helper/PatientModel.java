package com.zentenia.nicl.helper;

/**
 * One entry row of the add-patients form: the patient, the draw locality, the attachment and the
 * tubes drawn ("pid_tubeid_qty" entries joined by '@', and their summary text).
 */
public class PatientModel {
    private String name;
    private String dob;
    private String pid;
    private String locality;
    private String image;
    private String imgname;
    private String tubesDrawn;
    private String tubesText;

    public PatientModel(String name, String dob, String pid, String locality, String image, String imgname, String tubesDrawn, String tubesText) {
        this.name = name;
        this.dob = dob;
        this.pid = pid;
        this.locality = locality;
        this.image = image;
        this.imgname = imgname;
        this.tubesDrawn = tubesDrawn;
        this.tubesText = tubesText;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getLocality() { return locality; }
    public void setLocality(String locality) { this.locality = locality; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getImgname() { return imgname; }
    public void setImgname(String imgname) { this.imgname = imgname; }
    public String getTubesDrawn() { return tubesDrawn; }
    public void setTubesDrawn(String tubesDrawn) { this.tubesDrawn = tubesDrawn; }
    public String getTubesText() { return tubesText; }
    public void setTubesText(String tubesText) { this.tubesText = tubesText; }
}
