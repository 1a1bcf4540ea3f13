package com.alnelia.publi;

/**
 * A server call waiting in Publi's queue until the network is there; kept in Data2DB.
 */
public class APICall implements Data2DB.Object {
	private static final long serialVersionUID = 1L;
	private String id;
	private String url;
	private String postData;
	private String token;

	public APICall(String id, String url) {
		this.id = id;
		this.url = url;
	}

	@Override
	public String getO2DBID() {
		return id;
	}

	@Override
	public void beforeSerialize() {
	}

	public String getUrl() {
		return url;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
