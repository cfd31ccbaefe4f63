/*
 * Plain holder of policy, signature, key, bucket and expiry strings, with no behavior.
 */
package io.kam.app.model;

public class S3Policy {

	public String policy;
	public String signature;
	public String key;
	public String acl;
	public String sas;
	public String bucket;
	public String access_key;
	
	public String expiration;
}
