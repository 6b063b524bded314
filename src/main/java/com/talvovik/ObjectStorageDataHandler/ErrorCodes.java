/*
 * Pairs each failure kind with a numeric code and a user-facing message. Codes from 190001 cover
 * object storage, and codes from 200001 sit under the Azure storage SDK grouping. The message can
 * be replaced at runtime through setCustomerrorMsg.
 */
package com.talvovik.ObjectStorageDataHandler;

public enum ErrorCodes
{
	INVALID_ENDPOINT(190001,"The given url is invalid.Please enter valid url."),
	INVALID_ACCESS_KEY(190002,"The given accesskey is invalid.Please enter valid accesskey."),
	INVALID_SECRET_KEY(190003,"The given secretkey is invalid.Please enter valid secretkey."),
	BUCKET_DOES_NOT_EXIST(190004,"The bucket configured as an object storage does not exist."),
	SERVER_UNREACHABLE(190005,"Unable to connect the given url.Please check the network connectivity."),
	/**
	 * No constant uses the code 190006 between SERVER_UNREACHABLE and REGION_NOT_VALID.
	 */
	REGION_NOT_VALID(190007,"The given region is not valid.Please enter a valid region"),
	UNABLE_TO_CONNECT_WITH_HTTPS(190008,"Unable to connect the service endpoint with https protocol.Kindly check the endpoint specifictions and protocol."),
	UNABLE_TO_CONNECT_WITH_HTTP(190009,"Unable to connect the service endpoint with http protocol.Kindly check the endpoint specifictions and protocol."),
	/* Frame Work errorcode */
	BUCKET_NOT_AVAILABLE_IN_THE_REGION(190010,"Unable to list buckets in the selected region"),
	/* Object Service runtime errorcode */
	RUNTIME_ERROR_FOR_OBJ_STORAGE(190011,""),
	/* Server File Operation errorcodes */
	FILE_NOT_EXISTS_IN_LOCAL_CACHE(190012,"File does not exists  in the local cache"),

	/* Common errorcodes in the service */
	ACCESS_DENIED(190013,"The user does not have enough permission to perform the operation"),
	FILE_NOT_FOUND_IN_OBJECT_REPO(190014,"The specific key does not exists"),
	ACCOUNT_HAS_EXPIRED(190015,"The account might have expired."),
	GENERIC_ERROR_CODE(190016,"An error occuring while accessing Object Storage.Kindly check the KB and logs for the root cause of this issue."),
	DATA_READ_LENGTH_DIFFERS(190017,"The number of bytes read was less than the length expected."),
	UPLOAD_FAILED(190018,"The file upload to object storage failed."),
	/* Azure storage SDK error code*/
	INVALID_ACCOUNT_KEY(200001,"The given account Key is invalid."),
	CONTAINER_NOT_EXISTS(200002,"The container configured as an object storage does not exists"),
	BLOB_DOES_NOT_EXISTS(200003,"The sepcified blob does not exists"),
	
	CONTAINER_NOT_AVAILABLE_IN_ACCOUNT(200004,"The containers are not available in this storage account"),
	INVALID_ACCOUNT_NAME(200005,"The given account name is invalid");

	private final Integer errorCode; 
	/**
	 * This field is not final. Each enum constant is a single JVM-wide instance, so a custom
	 * message set here is seen by every thread and caller using that constant until it is set
	 * again.
	 */
	private String errorMsg;
	/**
	 * Enum constructors are implicitly private. The numeric code is fixed per constant through the
	 * final field.
	 */
	ErrorCodes(Integer errCode, String errMsg)
	{
		this.errorCode=errCode;
		this.errorMsg=errMsg;
	}//End of Constructor
	/**
	 * Overwrites the shared message of this constant for the whole process, not just for one error
	 * occurrence.
	 */
	public void setCustomerrorMsg(String customErrMsg)
	{
		errorMsg = customErrMsg;
	}//End of setCustomerrorMsg()
	public Integer geterrorCode()
	{
		return errorCode;
	}//End of geterrorCode()
	public String  geterrorMsg()
	{
		return errorMsg;
	}//End of geterrorMsg()	
	
}//End of Enum ErrorCodes
