/*
 * Converts between plain objects and org.json objects by matching each instance field's name to a
 * JSON key. toJSON and toJavaBean both walk the list that fields() builds. That list holds only
 * the fields declared on the object's own class, never inherited ones. So a field added to a bean
 * such as DLOrder changes which keys are written, signed and read.
 */
package com.aldalin.dlpaysdk.adapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体类与 JSON 互转：按字段名对应
 */
public class DLJsonHelper {

	/**
	 * The object's own fields as JSON; null fields are left out.
	 */
	public static JSONObject toJSON(Object bean) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : fields(bean)) {
				Object value = field.get(bean);
				if (value != null) {
					// put stores the boxed field value as it is, so an int field such as
					// DLOrder.amount goes in as the number 100, not the text "100".
					json.put(field.getName(), value);
				}
			}
		} catch (IllegalAccessException | JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/**
	 * Sets each field of bean that the JSON names and returns bean; other names are ignored.
	 */
	public static <T> T toJavaBean(T bean, String json) {
		try {
			JSONObject object = new JSONObject(json);
			for (Field field : fields(bean)) {
				String name = field.getName();
				// A key that is absent or JSON null leaves the field's current value untouched;
				// e.g. {"orderNo":null} keeps whatever orderNo already held.
				if (!object.has(name) || object.isNull(name)) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(bean, object.getString(name));
				} else if (type == int.class || type == Integer.class) {
					field.set(bean, object.getInt(name));
				} else if (type == long.class || type == Long.class) {
					field.set(bean, object.getLong(name));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(bean, object.getBoolean(name));
				} else {
					// Any other field type takes the raw JSON value. If that value does not fit,
					// set throws and the catch below ends the loop, so fields already set keep
					// their new values and later ones are not set.
					field.set(bean, object.get(name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	private static List<Field> fields(Object bean) {
		List<Field> own = new ArrayList<Field>();
		// getDeclaredFields returns only this class's own fields; static constants and synthetic
		// fields are skipped so they are never written or read.
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				// setAccessible lets get and set reach private fields, which every bean shown here
				// uses.
				field.setAccessible(true);
				own.add(field);
			}
		}
		return own;
	}
}
