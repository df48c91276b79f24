/*
 * Holds one transaction's id, name, owning application id, type, key-transaction flag and
 * key-transaction id. It is built either from a positional Object array or by the package-private
 * constructors.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.io.Serializable;

public class TransactionInfo extends JSONConverter implements Serializable
{
	long transactionId = -1;
	long applicationId = -1;
	String transactionName = null;
	String txnType = null;
	int isKeyTransaction = 0;
	long keyTransactionId = -1;
	
	TransactionInfo()
	{
		
	}
	
	TransactionInfo(long transactionId,String name,long applicationId,String tType,int isKeyTransaction)
	{
		this.transactionId = transactionId;
		this.transactionName = name;
		this.applicationId = applicationId;
		this.txnType = tType;
		this.isKeyTransaction = isKeyTransaction;
	}
	
	TransactionInfo(long transactionId,String name,long applicationId,String tType,int isKeyTransaction, long keyTransactionId){
		this(transactionId,name, applicationId, tType, isKeyTransaction);
		this.keyTransactionId = keyTransactionId;
	}
	
	public TransactionInfo(Object[] nameInfo)
	{
		// Array layout: 0 transaction id (Long), 1 name, 2 application id (Long), 3 type, optional
		// 4 key flag, optional 5 key transaction id. A four-element array gives flag 0 and key id
		// -1, and a value at 0 or 2 that is not a Long throws ClassCastException.
		this(((Long)nameInfo[0]).longValue(), (String)nameInfo[1], ((Long)nameInfo[2]).longValue(), (String)nameInfo[3],nameInfo.length>4 ? StringUtils.getAsInteger(nameInfo[4]) : 0 , nameInfo.length>5 ? StringUtils.getAsLong(nameInfo[5]) : -1);
	}

	public long getTransactionId()
	{
		return transactionId;
	}
	public String getTransactionName()
	{
		return transactionName;
	}
	public long getApplicationId()
	{
		return applicationId;
	}
	public String getType()
	{
		return txnType;
	}
	public int getKeytransaction()
	{
		return isKeyTransaction;
	}
	public void setKeytransaction(int isKeyTransaction)
	{
		this.isKeyTransaction = isKeyTransaction;
	}
	
	public void setKeyTransactionId(long keyTransactionId) {
		this.keyTransactionId = keyTransactionId;
	}
	
	public void setEntityName(String entityName) {
		this.transactionName = entityName;
	}
	public long getKeyTransactionId() {
		return keyTransactionId;
	}
	
	public boolean isKeyTransaction()
	{
		// Only the value 1 counts as a key transaction; 0, 2 or any other value gives false.
		return isKeyTransaction == 1 ? true : false ;
	}
}
