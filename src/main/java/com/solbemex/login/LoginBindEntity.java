/*
 * Holds the four fields of the device binding. The constructor turns any null into "", so no field
 * is null after construction, and isBind looks only at stuid.
 */
package com.solbemex.login;

/**
 * The person bound to this device.
 */
public class LoginBindEntity {
	public String stuid;
	public String idnum;
	public String uname;
	public String phone;

	public LoginBindEntity(String stuid, String idnum, String uname, String phone) {
		this.stuid = stuid == null ? "" : stuid;
		this.idnum = idnum == null ? "" : idnum;
		this.uname = uname == null ? "" : uname;
		this.phone = phone == null ? "" : phone;
	}

	public boolean isBind() {
		return !stuid.isEmpty();
	}
}
