/*
 * Holds the tenant, user, password, app id and base URL given to the constructor. Each getter
 * returns its value trimmed of surrounding whitespace, or null when the constructor received null.
 */
package oracle.cloud.mobile.sync.internal.auth;

/**
 * Encapsulates individual user credentials
 */
public class Identity {
	
	private String mPassword = "";
	private String mTenantName = "";
	private String mUser = "";
    /**
     * The constructor always overwrites these defaults, so passing null yields null rather than ""
     * or "0".
     */
    private String mAppId = "0";
    private String mBaseURL = null;
		
	public Identity(String tenantName, String username, String password, 
			String appid, String baseURL) {
		mPassword = password;
		mTenantName = tenantName;
		mUser  = username;
		mAppId = appid;
		mBaseURL = baseURL;
	}

	public String getPassword() {
		return mPassword == null ? null : mPassword.trim();
	}
	
	public String getTenantName() {
		return mTenantName == null ? null : mTenantName.trim();
	}
	
	public String getUserName() {
		return mUser == null ? null : mUser.trim();
	}
	
    public String getAppId() {
		return mAppId == null ? null : mAppId.trim();
	}
    
	public String getBaseURL(){
		return mBaseURL == null ? null : mBaseURL.trim();
	}
}
