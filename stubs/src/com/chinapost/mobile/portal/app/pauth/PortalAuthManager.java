// Stand-in for the portal sign-in SDK (a sign-in service: not rebuilt here). The portal app
// is not installed on this machine, so asking for a sign-in code fails as the SDK does then.
package com.chinapost.mobile.portal.app.pauth;

import android.content.pm.PackageManager;

import com.chinapost.mobile.portal.app.pauth.model.PortalScope;

public class PortalAuthManager {
	public static final PortalAuthManager INSTANCE = new PortalAuthManager();

	public String generatePAuthCode(PortalScope scope) throws PackageManager.NameNotFoundException {
		throw new PackageManager.NameNotFoundException("portal app not installed");
	}

	public void startPortalAuthCode(String code) {
	}
}
