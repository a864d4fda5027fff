// Stand-in for the portal sign-in SDK's scope (a sign-in service: not rebuilt here).
package com.chinapost.mobile.portal.app.pauth.model;

public enum PortalScope {
	USER
}
