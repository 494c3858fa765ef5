/*
 * Creates one factory lazily by reading the implementation class name from conf/SMSClient.conf
 * under the working directory and instantiating that class by reflection. Subclasses supply
 * getSMSClient.
 */
package com.callaria.util.sms.client;

import com.callaria.util.sms.client.impl.socket.SMSClientFactoryImpl;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SMSClientFactory {
	private static SMSClientFactoryImpl smsClientFactory;
	private static final Log log = LogFactory.getLog(SMSClientFactory.class);
	private static String className = "com.callaria.util.sms.client.impl.socket.SMSClientFactoryImpl";

	/**
	 * The first call loads the config and builds the instance, and later calls return the cached
	 * one. The cast requires the configured class to be SMSClientFactoryImpl or a subclass of it.
	 */
	public static SMSClientFactory getInstance() throws Exception{
		if (smsClientFactory == null)
			try{
				initProp();
				Class c = Class.forName(className);
				smsClientFactory = (SMSClientFactoryImpl) c.newInstance();
			}catch(Exception e1){
				throw e1;
			}
		return smsClientFactory;
	}
	
	private static void initProp() throws Exception{
		try{
			Properties p=new Properties();
			p.load(new FileInputStream(System.getProperty("user.dir")+"/conf/SMSClient.conf"));
			
			className=p.getProperty("SMSClientFactoryImpl");
		}catch(Exception e){
			throw new Exception("读取配置文件conf/SMSClient.conf出错!",e);
		}
	}
	public  abstract SMSClient getSMSClient();
}
