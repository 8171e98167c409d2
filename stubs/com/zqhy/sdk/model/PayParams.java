/*
 * Plain stand-in for the channel's sign-in and billing SDK (outside code and service, not this
 * project's): it lets the project's plug-ins run, with no remote account or payment behind it.
 */
package com.zqhy.sdk.model;

/** One payment as the channel takes it. */
public class PayParams {
    public String extendsinfo;
    public String username;
    public String token;
    public String serverid;
    public int amount;
    public String role_id;
    public String role_name;
    public String product_name;
    public String servername;
}
