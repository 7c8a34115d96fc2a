/*
 * Runs DNS queries through dnsjava's Lookup and converts each answer Record into JSON or
 * tab-separated text. lookup returns a JSONArray holding one toJson object per record. toJson and
 * toString apply the same TTL and class rules, driven by dnsjava's global Options flags "BINDTTL"
 * and "noPrintIN".
 */
package com.bravetor.plugin.netinfo;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Options;
import org.xbill.DNS.Record;
import org.xbill.DNS.TTL;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class TNDNSJava {
    private static final String TAG = TNDNSJava.class.getSimpleName();
    /**
     * reqtype is a dnsjava Type code such as Type.A. Lookup.run returns null when there is no
     * answer, and a name that fails to parse is caught, so both cases return an empty array.
     */
    public static JSONArray  lookup(String name, int reqtype) {
        Record[] records = null;
        JSONArray recordArray = new JSONArray();

        try {
            Lookup lookup = new Lookup(name, reqtype);
            records = lookup.run();

            if( records != null && records.length > 0 ) {
                for (int i = 0; i < records.length; i++) {
                    Record record = records[i];
                    Log.e(TAG, record.toString());
                    recordArray.put( TNDNSJava.toJson(record) );
                    System.out.println("Host "+record.getName()+" has preference "+record.getTTL());
                }
            }
        } catch (TextParseException e) {
        	e.printStackTrace();
        }
        return recordArray;
    }

    /**
     * With BINDTTL, ttl is the TTL.format string, otherwise the raw number of seconds. dclass is
     * left out only when the class is IN and noPrintIN is set.
     */
    public static JSONObject toJson(Record r) {
    	JSONObject json = new JSONObject();
    	try {
	    	json.put("name", r.getName());
	        if (Options.check("BINDTTL"))
	        	json.put("ttl", TTL.format(r.getTTL()));
	        else
	        	json.put("ttl", r.getTTL());
	
	        if (r.getDClass() != DClass.IN || !Options.check("noPrintIN"))
	        	json.put("dclass", DClass.string(r.getDClass()));
	
	        json.put("type", Type.string(r.getType()));
	
	        json.put("data", r.rdataToString());
	    } catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return json;
    }
    public static String toString(Record r) {
        StringBuffer sb = new StringBuffer();
        if (Options.check("BINDTTL"))
            sb.append(TTL.format(r.getTTL()));
        else
            sb.append(r.getTTL());
        sb.append("\t");

        if (r.getDClass() != DClass.IN || !Options.check("noPrintIN")) {
            sb.append(DClass.string(r.getDClass()));
            sb.append("\t");
        }
        sb.append(Type.string(r.getType()));
        String rdata = r.rdataToString();
        if (!rdata.equals("")) {
            sb.append("\t");
            sb.append(rdata);
        }
        return sb.toString();
    }
}
