/* Stand-in for the cloud sign-in service's postal address record, filled in before it is sent; the service is not available to this build. */
package com.adventnet.iam;

public class Address {

    private String locationName;
    private String streetAddr;
    private String poBox;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String phone;
    private String mobile;
    private String fax;
    private String companyName;
    private String jobTitle;

    public Address() {
    }

    public Address(String locationName) {
        this.locationName = locationName;
    }

    public void setStreetAddr(String streetAddr) {
        this.streetAddr = streetAddr;
    }

    public void setPoBox(String poBox) {
        this.poBox = poBox;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    @Override
    public String toString() {
        return "Address[" + locationName + ", " + streetAddr + ", " + poBox + ", " + city + ", " + state + ", " + postalCode + ", " + country
                + ", " + phone + ", " + mobile + ", " + fax + ", " + companyName + ", " + jobTitle + "]";
    }
}
