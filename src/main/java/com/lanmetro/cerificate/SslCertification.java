/*
 * Holds seven string fields describing a certificate record and carries them between Android
 * components as a Parcelable. Instances come from three paths: the no-arg constructor plus
 * setters, the Builder, or CREATOR rebuilding one from a Parcel. writeToParcel and the Parcel
 * constructor both handle the fields by position, so adding, removing or reordering a field means
 * changing both in the same way. Fields start as empty strings, but the setters, the Builder and
 * parcel reading all accept null.
 */
package com.lanmetro.cerificate;

import android.os.Parcel;
import android.os.Parcelable;

public class SslCertification implements Parcelable {

    /**
     * The empty-string defaults survive only with the no-arg constructor; the other two
     * constructors overwrite all seven fields.
     */
    private String id = "";
    private String serverUid = "";
    private String issuerDN = "";
    private String notAfter = "";
    private String notBefore="";
    private String subjectDN="";
    private String publicKey="";

    public SslCertification(){

    }

    /**
     * Reads in exactly the order writeToParcel writes: id, serverUid, issuerDN, notAfter,
     * notBefore, subjectDN, publicKey. All seven are plain strings, so a mismatch raises no error
     * and silently swaps values, for example notAfter with notBefore.
     */
    public SslCertification(Parcel in){
        id=in.readString();
        serverUid=in.readString();
        issuerDN=in.readString();
        notAfter=in.readString();
        notBefore=in.readString();
        subjectDN=in.readString();
        publicKey=in.readString();

    }

    /**
     * Private, so Builder.build is the only caller. It copies each builder field, and later setter
     * calls on the same builder do not change this instance.
     */
    private SslCertification(Builder builder) {
        id=builder.id;
        serverUid=builder.serverUid;
        issuerDN=builder.issuerDN;
        notAfter=builder.notAfter;
        notBefore=builder.notBefore;
        subjectDN=builder.subjectDN;
        publicKey=builder.publicKey;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(id);
        dest.writeString(serverUid);
        dest.writeString(issuerDN);
        dest.writeString(notAfter);
        dest.writeString(notBefore);
        dest.writeString(subjectDN);
        dest.writeString(publicKey);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerUid() {
        return serverUid;
    }

    public void setServerUid(String serverUid) {
        this.serverUid = serverUid;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * The Android framework looks up this static field by the name CREATOR to rebuild instances;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<SslCertification> CREATOR =  new Creator<SslCertification>() {
        @Override
        public SslCertification createFromParcel(Parcel in) {
            return new SslCertification(in);
        }

        @Override
        public SslCertification[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new SslCertification[size];
        }
    };


    /**
     * Each setter returns the same builder so calls can chain, and any field left unset stays an
     * empty string. The id setter is spelled setID.
     */
    public static class Builder {

        private String id = "";
        private String serverUid = "";
        private String issuerDN = "";
        private String notAfter = "";
        private String notBefore="";
        private String subjectDN="";
        private String publicKey="";

        public Builder setID(String id) {
            this.id = id;
            return this;
        }

        public Builder setServerUid(String serverUid) {
            this.serverUid = serverUid;
            return this;
        }

        public Builder setIssuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        public Builder setNotAfter(String notAfter) {
            this.notAfter = notAfter;
            return this;
        }

        public Builder setNotBefore(String notBefore) {
            this.notBefore = notBefore;
            return this;
        }

        public Builder setSubjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }


        /**
         * Each call creates a new instance, so one builder can produce several objects.
         */
        public SslCertification build() {
            return new SslCertification(this);
        }
    }
}
