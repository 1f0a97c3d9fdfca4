package com.jalrolix.common;

import java.util.ArrayList;

/**
 * Contains client information.
 * @see Authenticator
 *
 */
public class ClientInfor {
	/**
	 * The login name.
	 */
	private String username;
	/**
	 * The password.
	 */
	private String password;
	/**
	 * The list of IPs.
	 */
	private ArrayList<String> ips;
	/**
	 * Default constructor.
	 */
	public ClientInfor(){
		ips = new ArrayList<String>();
	}
	/**
	 * Constructor with given parametera.
	 * @param username login name.
	 * @param password password.
	 * @param ips the IP addresses.
	 */
	public ClientInfor(String username, String password, String[] ips){
		this();
		this.username = username;
		this.password = password;
		setIps(ips);
		
	}

	/**
	 * Retrieves the IP addresses of the client.
	 * @return the IP addresses of the client
	 */
	public String[] getIps() {
		String[] result;
		synchronized (this) {			
			result = ips.toArray(new String[ips.size()]);
		}
		return result;
	}

	/**
	 * Adds the non-null IP addresses to the client.
	 * @param ips the IP addresses for the client
	 */
	public void setIps(String[] ips) {
		// Appends to the existing list rather than replacing it. A null array and null entries are
		// ignored.
		synchronized (this) {
			if(ips != null){
				for (String ip : ips){
					if(ip != null){
						this.ips.add(ip);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the password of the client.
	 * @return password of the client
	 */
	public String getPassword() {
		synchronized (this) {			
			return password;
		}
	}

	/**
	 * Sets the password for the client.
	 * @param password the password for the client
	 */
	public void setPassword(String password) {
		synchronized (this) {			
			this.password = password;
		}
	}

	/**
	 * Retrieves the name of the client.
	 * @return the name of the client
	 */
	public String getUsername() {
		synchronized (this) {			
			return username;
		}
	}

	/**
	 * Sets the name for the client
	 * @param username the name of the client
	 */
	public void setUsername(String username) {
		synchronized (this) {			
			this.username = username;
		}
	}

	
	/**
	 * Validate input information with local information.
	 * @param username login name
	 * @param password password
	 * @param ip IP address
	 * @param response receives the description of the validation result
	 * @return true if the validation successes <br>
	 * false if the validation is not successfully.
	 */
	public boolean validate(String username,
						String password,
						String ip, 
						ViettelMsg response){
		// Checks run in this order: user, password, IP format, IP list. Each failure writes its
		// own "description" before returning false.
		synchronized (this) {		
			if(this.username == null || !this.username.equals(username)){
				response.set("description", "The user is null or not exist in the system");
				return false;
			}
			if(this.password == null || !this.password.equals(password)){
				response.set("description", "The password is null or invalid");
				return false;
			}
			
			// Only the number of dot-separated parts is checked, not whether the parts are
			// numbers.
			if((ip == null) || (ip.split("\\.").length != 4)){
				response.set("description", "The ip is is invalid");
				return false;
			}
			String[] configIp;
			String warningAccessDenied = "Access Denied! The ip " + ip + " is not in [";
			// Configured entries without exactly four parts are skipped and left out of the denial
			// text.
			for (String theIp : ips) {
				if ((theIp != null && theIp.split("\\.").length == 4)) {
					warningAccessDenied += ",";
					warningAccessDenied += theIp;				
					configIp = theIp.split("\\.");
					if (checkIp(ip.split("\\."), configIp)) {
						response.set("description", "Successfull!");
						return true;
					}
				}
			}				
			// Removes the comma written before the first entry. With entries "a.b.c.*" and
			// "a.b.e.f" the text ends "is not in [a.b.c.*,a.b.e.f]"; with no usable entries it
			// ends "[]".
			warningAccessDenied = warningAccessDenied.replaceFirst(",","");
			warningAccessDenied += "]";
			response.set("description", warningAccessDenied);
			return false;
		}		
	}


	// Compares each octet; "*" in the configured IP matches any value.
	private boolean checkIp(String[] clientIp, String[] configIp){
		// Both arrays are known to have four parts here. Octets are compared as strings, so
		// "a.b.c.*" accepts "a.b.c.d", while "010" does not match "10".
		for (int i = 0; i < 4; i++) {
			if (!"*".equals(configIp[i]) && !configIp[i].equals(clientIp[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append('[');
		buffer.append("username:");
		buffer.append(username);
		buffer.append(",password:");
		buffer.append(password);
		buffer.append(",ip:");
		buffer.append(ips);
		buffer.append(']');
		return buffer.toString();
	}	
}
