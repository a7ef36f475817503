/*
 * Builds DTSRecordField values, either copied from existing fields or parsed from the string form
 * used in DTS JSON messages. The parse setters convert text to a Java value according to the
 * DTSFieldType and store it as the new or the old value. The type must therefore be known before
 * the old value is parsed, and the name should be set first so error logs can show it. A failed
 * parse is logged and swallowed, leaving that value unchanged.
 */
package com.ixdeto.dts.record;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.exception.DTSParseValueException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTSRecordFieldBuilder {
	
	private static Logger logger = LoggerFactory.getLogger(DTSRecordFieldBuilder.class);

    private String name;
    private Object value;
    private Object oldValue;
    private DTSFieldType type;
    
    /**
     * Keeps the original map keys, and each entry gets its own builder.
     */
    public static Map<String, DTSRecordFieldBuilder> fromRecordFields(Map<String, DTSRecordField> fields) {
    	Map<String, DTSRecordFieldBuilder> map = new HashMap<String, DTSRecordFieldBuilder>();
    	for (Map.Entry<String, DTSRecordField> entry : fields.entrySet()) {
    		map.put(entry.getKey(), fromRecordField(entry.getValue()));
    	}
    	return map;
    }
    
    public static DTSRecordFieldBuilder fromRecordField(DTSRecordField field) {
    	return new DTSRecordFieldBuilder().setRecordField(field);
    }
    
    /**
     * Returns a new builder filled from the field and leaves this one unchanged.
     */
    public DTSRecordFieldBuilder setRecordField(DTSRecordField field) {
    	DTSRecordFieldBuilder builder = new DTSRecordFieldBuilder().setName(field.getName()).
    			setValue(field.getValue()).setType(field.getType());
    	builder.setOldValue(field.getOldValue());
    	return builder;
    }

    public String getName() {
        return name;
    }

    public DTSRecordFieldBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public DTSRecordFieldBuilder setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }
    
    public DTSRecordFieldBuilder setNewParseValue(DTSFieldType type, String value) {
    	return setParseValue(type, value, false);
    }
    
    public DTSRecordFieldBuilder setOldParseValue(String value) {
    	return setOldParseValue(this.type, value);
    }
    
    public DTSRecordFieldBuilder setOldParseValue(DTSFieldType type, String value) {
    	return setParseValue(type, value, true);
    }
    
    /**
     * Sets the type even when parsing fails. Every failure inside parseFieldValue arrives wrapped
     * as DTSParseValueException and is logged with the field name. The builder is then returned
     * without the value being set.
     */
    private DTSRecordFieldBuilder setParseValue(DTSFieldType type, String value, boolean old) {
        this.type = type;
        try {
			if (old)
				this.oldValue = parseFieldValue(type, value); 
			else 
				this.value = parseFieldValue(type, value);
		} catch (Throwable th) {
			if (th instanceof DTSParseValueException) {
				logger.error(((DTSParseValueException)th).getMessageWithFieldName(name));
			} else {
				logger.error("[DTS ERROR]: " + th.getCause() + " --> type: " + type.name() + ", value: " + value);
			}
		} 
    	return this;
    }

    public DTSFieldType getType() {
        return type;
    }

    public DTSRecordFieldBuilder setType(DTSFieldType type) {
        this.type = type;
        return this;
    }
    
    public DTSRecordField buildField() {
        return new DTSRecordField(name, value, oldValue, type);
    }
    
    /**
     * Null input gives null for any type. Other failures, such as malformed numbers, an empty DATE
     * string or a null type, are rethrown as DTSParseValueException. BIT parses as a byte, so text
     * above 127 fails.
     */
    private Object parseFieldValue(DTSFieldType type, String value) {
    	if(value==null) {
    		return null;
    	}
    	try {
	    	switch (type) {
	    	case BIT:
	    		return Byte.valueOf(value);
	    	case INT:
	    		return Integer.parseInt(value);
	    	case LONG:
	    		return Long.parseLong(value);
	    	case FLOAT:
	    		return Float.parseFloat(value);
	    	case DOUBLE:
	    		return Double.parseDouble(value);
	    	case DECIMAL:
	    		return new BigDecimal(value);
	    	case STRING:
	    		return value;
	    	case DATE:
	    		//解析时间，支持下列格式
	    		//yyyy-mm-dd, yyyy-mm-dd HH:mm:ss, yyyy/mm/dd, yyyy/mm/dd HH:mm:ss, yyyymmdd, timestamp
    			char split = '-';
    			boolean hasTime = false;
    			int len = value.length();
    			boolean isNumeric = true;
    			// The scan is skipped when the value starts with '-', so a negative number is read
    			// as epoch milliseconds. A '/' or '\\' anywhere ends the scan. Any other character
    			// among the first ten that is neither a digit nor a space becomes the date
    			// separator.
    			if (value.charAt(0) != '-')
	    		for (int i=0;i<len;i++) {
	    			char ch = value.charAt(i);
	    			if (ch == '/') {
	    				isNumeric = false;
	    				split = '/';
	    				break;
	    			}
	    			if (ch == '\\') {
	    				isNumeric = false;
	    				split = '\\';
	    				break;
	    			}
	    			if (i < 10 && ch != ' ' && !Character.isDigit(ch)) {
	    				isNumeric = false;
	    				split = ch;
	    				break;
	    			}
	    		}
	    			
    			// A value with no separator is taken as epoch milliseconds, but eight digits as yyyyMMdd.
    			if (isNumeric) {
    				// Eight digits take the yyyyMMdd pattern. Any other all-digit length, such as
    				// thirteen, is read as epoch milliseconds.
    				if (len == 8 && value.charAt(0) != '-') {
    					return DateUtils.parseDate(value, "yyyyMMdd");
    				}
    				return new Date(Long.parseLong(value));
	    		}
	    			
    			// Checks for slashes again after the scan. A ':' separator needs ':' at both index
    			// 4 and index 7.
    			if (value.indexOf('/')>0) {
    				split = '/';
    			} else if (value.indexOf('\\')>0) {
    				split = '\\';
    			} else if (value.length() > 9 && value.charAt(4) == ':' && value.charAt(7) == ':'){
    				split = ':';
    			}
    			
    			// A time part is assumed when the value is longer than ten characters and contains
    			// a ':', and it must then be a space followed by HH:mm:ss. For a value shaped like
    			// yyyy-MM-dd HH:mm:ss, the scan picks '-' at index 4 and the pattern becomes
    			// yyyy-MM-dd HH:mm:ss.
    			if (value.length() > 10 && value.indexOf(':') > 0) {
    				hasTime = true;
    			}
    			
    			StringBuilder patternBuilder = new StringBuilder("yyyy").append(split).append("MM").append(split).append("dd");
    			if (hasTime) {
    				patternBuilder.append(" HH:mm:ss");
    			}
	    		try {
					return DateUtils.parseDate(value, patternBuilder.toString());
				} catch (Throwable th) {
					throw new DTSParseValueException(type, value, th);
				}
	    	case JSON:
	    		// JSON.parse may return a plain number or string for scalar text. The cast to JSON
	    		// then fails and is rethrown like any other parse error.
	    		return (JSON) JSON.parse(value); 
	    	default:
	    		return null;
	    	}
    	} catch(Throwable th) {
    		throw new DTSParseValueException(type, value, th);
    	}
	}
	
}
