package com.jalrolix.common;

import java.util.ArrayList;

/**
 * Is used to authenticate channel's logon.
 *
 */
public class Authenticator {

	/**
	 * Client's accounts.
	 */
	private ArrayList<ClientInfor> clientInfors;

	/**
	 *Default constructor.
	 */
	public Authenticator() {
		clientInfors = new ArrayList<ClientInfor>();
	}
	/**
	 * Constuctor with input is a list of accounts.
	 * @param clientInfors account list.
	 */
	public Authenticator(ArrayList<ClientInfor> clientInfors) {
		this.clientInfors = clientInfors;
	}
	

	/**
	 * Replaces the contents of the current list rather than the reference, so the object that
	 * validate and listUsers lock on stays the same. A list passed to the constructor is modified
	 * in place.
	 */
	public void setClientInfors(ArrayList<ClientInfor> clientInfors) {
		synchronized (this.clientInfors) {
			this.clientInfors.clear();
			this.clientInfors.addAll(clientInfors);
		}
	}

	/**
	 * Validate the logon account.
	 * @param username login name
	 * @param password passowrd
	 * @param ip IP address
	 * @param response <code>ViettelMsg</code> containing description of the validation if fails.
	 * @return true if the validation is done <br>
	 * false if the validation if not done
	 * @see ViettelMsg#set(String, Object)
	 */
	public boolean validate(String username,	String password, String ip, ViettelMsg response){
		// Entries are tried in order and the first match wins. Each failing entry overwrites
		// "description", so after a failure the response holds the reason from the last entry.
		// With an empty list the response is left untouched.
		ClientInfor clientInfor = null;
		synchronized (clientInfors) {
			for (int i = 0; i < clientInfors.size(); i++) {
				clientInfor = clientInfors.get(i);
				if(clientInfor.validate(username, password, ip, response))
					return true;
			}
			return false;
		}
	}
	

	
	/**
	 * Retrieves a text listing of all <code>ClientInfor</code>.
	 * @return the string containing every <code>ClientInfor</code>, one per line.
	 * @see ClientInfor
	 */
	public String listUsers(){
		StringBuffer buffer = new StringBuffer();
		synchronized (clientInfors) {
			
			for(ClientInfor clientInfor : clientInfors){
				buffer.append("\r\n"+clientInfor);
			}
		}
		return buffer.toString();
		
	}
	

}
