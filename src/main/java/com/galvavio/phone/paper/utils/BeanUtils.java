/*
 * Maps Java beans to and from Android database rows and JSON by reflection, pairing each property
 * with its accessor through naming rules. The cursor readers and the ContentValues builder start
 * from a class's declared fields and build accessor names with parseMethodNameByBeanProperty. Each
 * field therefore needs a setter or getter declared in that same class, and a column with the
 * field's name. The JSON methods start from methods instead, derive property names with
 * parseBeanPropertyNameByMethod, and recurse into nested beans and lists. Cursor and ContentValues
 * errors surface as a RuntimeException, while the JSON methods print a failing property and go on.
 */
package com.galvavio.phone.paper.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * convert cursor to bean public static <T>T convertCursorToObject(Cursor cursor,
 * Class<T> c); public static <T>List<T> convertCursorToList(Cursor cursor,
 * Class<T> c); convert object to ContentValues public static ContentValues
 * ConvertObjectToContentValues(Object object); convert json string to bean
 * public static <T>T parseJSON(String json, Class<T> bean, Context context);
 * public static <T>T convertJSONToObject(Class<T> javaBean, JSONObject json,
 * Context context); convert object to json string public static String
 * convertObjectToJSON(Object bean);
 */
public class BeanUtils {
	private static final String TAG = "BeanUtils";

	/**
	 * 将游标中的结果封装成JavaBean对象
	 * 
	 * @param cursor
	 *            查询结果游标
	 * @param c
	 *            结果集封装的javaBean
	 * @return
	 */
	public static <T> T convertCursorToObject(Cursor cursor, Class<T> c) {
		Field[] declaredFields;
		T t = null;
		try {
			// requery re-runs the cursor's query before reading. Only the first row is then used,
			// and a cursor with no rows gives null.
			cursor.requery();
			if (cursor.moveToFirst()) {
				t = c.newInstance();
				// Only fields declared on c itself are mapped. Each one needs a setter declared in
				// c that takes exactly the field's type, or getDeclaredMethod throws and the whole
				// call fails.
				declaredFields = c.getDeclaredFields();
				for (int i = 0; i < declaredFields.length; i++) {
					String fieldName = declaredFields[i].getName();
					Class<?> fieldType = declaredFields[i].getType();
					String setterName = parseMethodNameByBeanProperty("set", fieldName);
					Method declaredMethod = c.getDeclaredMethod(setterName, fieldType);
					Object fieldValue = null;
					// The column is looked up by the field's name, so field "title" reads column
					// "title". For a field of any other type, such as boolean, fieldValue stays
					// null and the setter receives null.
					if (fieldType == Integer.class || fieldType == int.class) {
						fieldValue = cursor.getInt(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Short.class || fieldType == short.class) {
						fieldValue = cursor.getShort(cursor.getColumnIndex(fieldName));
					} else if (fieldType == String.class) {
						fieldValue = cursor.getString(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Long.class || fieldType == long.class) {
						fieldValue = cursor.getLong(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Float.class || fieldType == float.class) {
						fieldValue = cursor.getFloat(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Double.class || fieldType == double.class) {
						fieldValue = cursor.getDouble(cursor.getColumnIndex(fieldName));
					}
					declaredMethod.invoke(t, fieldValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from a missing setter to a reflection error, is rethrown unchecked
			// after being printed. finally still closes the cursor.
			throw new RuntimeException("BeanUtils(class)->convertCursorToObject(fun) run error!");

		} finally {
			// The cursor is closed on every path, so the caller must not use it after this call.
			cursor.close();
		}
		return t;
	}

	/**
	 * 将游标中的结果封装成JavaBeanList对象
	 * 
	 * @param cursor
	 *            查询结果游标
	 * @param c
	 *            结果集封装的javaBean
	 * @return
	 */
	public static <T> List<T> convertCursorToList(Cursor cursor, Class<T> c) {
		Field[] declaredFields;
		try {
			// Uses the same mapping as convertCursorToObject, but builds and adds one new bean per
			// row in cursor order. No rows gives an empty list, not null.
			cursor.requery();
			List<T> list = new ArrayList<T>();
			T t;
			while (cursor.moveToNext()) {
				t = c.newInstance();
				declaredFields = c.getDeclaredFields();
				for (int i = 0; i < declaredFields.length; i++) {
					String fieldName = declaredFields[i].getName();
					Class<?> fieldType = declaredFields[i].getType();
					String setterName = parseMethodNameByBeanProperty("set", fieldName);
					Method declaredMethod = c.getDeclaredMethod(setterName, fieldType);
					Object fieldValue = null;
					if (fieldType == Integer.class || fieldType == int.class) {
						fieldValue = cursor.getInt(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Short.class || fieldType == short.class) {
						fieldValue = cursor.getShort(cursor.getColumnIndex(fieldName));
					} else if (fieldType == String.class) {
						fieldValue = cursor.getString(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Long.class || fieldType == long.class) {
						fieldValue = cursor.getLong(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Float.class || fieldType == float.class) {
						fieldValue = cursor.getFloat(cursor.getColumnIndex(fieldName));
					} else if (fieldType == Double.class || fieldType == double.class) {
						fieldValue = cursor.getDouble(cursor.getColumnIndex(fieldName));
					}
					declaredMethod.invoke(t, fieldValue);
				}
				list.add(t);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("BeanUtils(class)->convertCursorToList(fun) run error!");
		} finally {
			// Closing here means the cursor is spent once the list is returned.
			cursor.close();
		}
	}

	/**
	 * java对象转换为contentvalues对象
	 */
	public static ContentValues ConvertObjectToContentValues(Object object) {
		Class<? extends Object> c;
		Field[] declaredFields;
		ContentValues values = null;
		try {
			if (object == null) {
				return null;
			}
			// Fields come from the runtime class, so a subclass instance contributes only the
			// fields its own class declares.
			c = object.getClass();
			declaredFields = c.getDeclaredFields();
			values = new ContentValues();
			for (int i = 0; i < declaredFields.length; i++) {
				String fieldName = declaredFields[i].getName();
				Class<?> fieldType = declaredFields[i].getType();
				String getterName = parseMethodNameByBeanProperty("get", fieldName);
				// Every declared field, whatever its type, needs a no-argument getter named get
				// plus the capitalized field name in that class; field "title" calls getTitle. A
				// boolean field with only an isX method is not found here, and the call throws.
				Method declaredMethod = c.getDeclaredMethod(getterName);
				Object fieldValue = declaredMethod.invoke(object);
				// Fields whose types fall outside these branches, such as boolean, are read
				// through their getter but not written.
				if (fieldType == Integer.class || fieldType == int.class) {
					// A zero or null int is left out of the values, so that column takes its table
					// default on insert.
					if (fieldValue != null && (Integer) fieldValue != 0) {
						values.put(fieldName, (Integer) fieldValue);
					}
				} else if (fieldType == Short.class || fieldType == short.class) {
					// Unlike the int case, a null Short, String, Long, Float or Double is still
					// put under the field's name as a null value.
					values.put(fieldName, (Short) fieldValue);
				} else if (fieldType == String.class) {
					values.put(fieldName, (String) fieldValue);
				} else if (fieldType == Long.class || fieldType == long.class) {
					values.put(fieldName, (Long) fieldValue);
				} else if (fieldType == Float.class || fieldType == float.class) {
					values.put(fieldName, (Float) fieldValue);
				} else if (fieldType == Double.class || fieldType == double.class) {
					values.put(fieldName, (Double) fieldValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("BeanUtils(class)->ConvertObjectToContentValues(fun) run error!");
		}
		// A null object gives null. An object with no mapped fields gives an empty ContentValues.
		return values;
	}

	/**
	 * json解析为javaBean对象 该方法需要传递json字符串和目标bean以及对应的上下文环境对象
	 */
	public static <T>T parseJSON(String json, Class<T> bean, Context context) {
		T t = null;
		if (json == null || "".equals(json)) {
			Log.i(TAG, "json is null!");
		} else {
			JSONObject javaBeanTemp = null;
			try {
				// Malformed text leaves javaBeanTemp null after the error is printed, and
				// convertJSONToObject returns null for it. Null, empty and malformed input
				// therefore all give null.
				javaBeanTemp = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			t = convertJSONToObject(bean, javaBeanTemp, context);
		}
		return t;
	}

	/**
	 * 将json对象封装成javaBean对象，不过该方法不推荐直接调用，因为目前得到数据都为json字符串形式
	 * 所以一般都是使用上面的方法来将json字符串转换为json对象使用
	 * 但这仍然保留了其原始入口，也就是说明也可以直接使用该方法将一个json对象转换为一个javaBean对象
	 * 使用该方法需要传递bean对应的字节码文件、需要转换的json对象、以及对应的上下文环境，上下文对象主要用于获取此包下的类文件，因为json中有可能牵涉到集合
	 * 此种引用类型数据，因此需要将类名与反射生成对应类型实例成员是配套出现
	 * 
	 */
	
	@SuppressWarnings("unchecked")
	public static <T>T convertJSONToObject(Class<T> javaBean, JSONObject json, Context context) {
		// A null argument gives null rather than an exception. context is needed to load the
		// element classes of list properties.
		if (json == null || javaBean == null || context == null) {
			return null;
		}
		T object = null;
		Object pNameObject = null;
		try {
			// javaBean needs an accessible no-argument constructor; if newInstance fails, the
			// whole conversion gives null.
			object = javaBean.newInstance();
		} catch (Exception e) {
			return null;
		}
		// getMethods returns public methods, inherited ones included, so setters declared in
		// superclasses are filled too.
		Method[] methodAry = javaBean.getMethods();
		if (methodAry == null || methodAry.length == 0) {
			return null;
		}
		for (int i = 0; i < methodAry.length; i++) {
			Method method = methodAry[i];
			String methodName = method.getName();
			// pName is derived for every method but used only for setters; setTitle reads key
			// "title" and setURL reads "URL".
			String pName = parseBeanPropertyNameByMethod(methodName);
			try {
				if (methodName.startsWith("set") && pName != null) {
					Class[] methodParmTypes = method.getParameterTypes();
					if (methodParmTypes == null || methodParmTypes.length != 1) {
						continue;
					}
					Class<?> methodParmType = methodParmTypes[0];
					Object jsonSubObject = null;
					// Each getter on json throws JSONException when the key is absent or its value
					// does not convert. The catch below then skips to the next method, and the
					// property keeps the value it had after newInstance.
					if ((methodParmType == Integer.class) || (methodParmType == int.class)) {
						jsonSubObject = json.getInt(pName);
					} else if ((methodParmType == Short.class) || (methodParmType == short.class)) {
						// reflection does not narrow an Integer to a short parameter
						jsonSubObject = (short) json.getInt(pName);
					} else if ((methodParmType == Long.class) || (methodParmType == long.class)) {
						jsonSubObject = json.getLong(pName);
					} else if ((methodParmType == Float.class) || (methodParmType == float.class)) {
						// nor a Double to a float parameter
						jsonSubObject = (float) json.getDouble(pName);
					} else if ((methodParmType == Double.class) || (methodParmType == double.class)) {
						jsonSubObject = json.getDouble(pName);
					} else if (methodParmType == String.class) {
						jsonSubObject = json.getString(pName);
					} else if ((methodParmType == Boolean.class) || (methodParmType == boolean.class)) {
						jsonSubObject = json.getBoolean(pName);
					} else {
						// A type counts as a collection only when Collection is among its directly
						// declared interfaces, as with List or Set parameters.
						boolean subClass = isSubClass(methodParmType.getInterfaces(), Collection.class);
						if (subClass) {
							// 为集合类型
							JSONArray jsonAry = json.getJSONArray(pName);
							if (jsonAry == null) {
								continue;
							}
							List<Object> list = new ArrayList<Object>();
							ParameterizedType firstParmType = (ParameterizedType) method.getGenericParameterTypes()[0];
							// For a parameter List<Item>, the type argument prints as "class
							// pkg.Item". Cutting after the first space leaves "pkg.Item", which is
							// then loaded through the context's class loader.
							String temp = firstParmType.getActualTypeArguments()[0].toString();
							Class<?> collectionClass = context.getClassLoader().loadClass(temp.substring(temp.indexOf(" ") + 1));
							JSONObject jObject;
							for (int j = 0; j < jsonAry.length(); j++) {
								// Every array element must be a JSON object. A single element that
								// is not one makes getJSONObject throw, and the whole list
								// property is skipped.
								jObject = jsonAry.getJSONObject(j);
								pNameObject = convertJSONToObject(collectionClass, jObject, context);
								list.add(pNameObject);
							}
							jsonSubObject = list;
						} else if (!methodParmType.isArray()) {
							// Any other non-array type is treated as a nested bean and converted
							// recursively from the object stored under pName.
							JSONObject jsonObject = json.getJSONObject(pName);
							jsonSubObject = convertJSONToObject(methodParmType, jsonObject, context);
						} else {
							// 其他类型不管他
						}
					}
					// Array parameters reach this call with jsonSubObject still null, so their
					// setter is called with null.
					method.invoke(object, jsonSubObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failing property never aborts the conversion; the partly filled bean is still
				// returned.
				continue;
			}
		}
		return object;
	}

	/**
	 * 根据javaBean对象构建对应的json字符串对象
	 */
	public static String convertObjectToJSON(Object object) {
		if (object != null) {
			StringBuilder builder = new StringBuilder();
			Class<? extends Object> c = object.getClass();
			// Only methods declared by the runtime class itself are scanned, so inherited getters
			// are not written. is-prefixed boolean getters are ignored because only names starting
			// with get are used.
			Method[] declaredMethods = c.getDeclaredMethods();
			builder.append('{');
			for (int i = 0; i < declaredMethods.length; i++) {
				Method method = declaredMethods[i];
				String methodName = method.getName();
				String pName = parseBeanPropertyNameByMethod(methodName);
				try {
					// Each get method is invoked with no arguments. One that needs arguments or is
					// not accessible throws, and the catch skips it without writing a key.
					if (methodName.startsWith("get")) {
						Object jsonSubObject = method.invoke(object);
						Class<?> returnType = method.getReturnType();
						if (returnType.isPrimitive() || returnType == Byte.class || returnType == Character.class || returnType == Short.class || returnType == Integer.class || returnType == int.class
								|| returnType == Long.class || returnType == Float.class || returnType == Double.class || returnType == Boolean.class
								|| (returnType == String.class && !returnType.isArray())) {
							// JSONObject.quote always wraps its input in quotes, so simple values,
							// numbers and booleans included, are written as JSON strings rather
							// than bare numbers or booleans.
							builder.append("\"" + pName + "\":" + JSONObject.quote(ObjectUtils.convertToString(jsonSubObject, "")) + ",");
						} else if (jsonSubObject instanceof Collection) {
							// 为集合类型
							Collection jsonAry = (Collection) jsonSubObject;
							Iterator iterator = jsonAry.iterator();
							builder.append("\"" + pName + "\":[");
							while (iterator.hasNext()) {
								// Each element is written by recursion. A null element returns a
								// null String, which StringBuilder appends as the text null.
								builder.append(BeanUtils.convertObjectToJSON(iterator.next()));
								builder.append(",");
							}
							// Removes the comma after the last element, so two elements give [a,b]
							// and an empty collection gives [].
							if (builder.charAt(builder.length() - 1) == ',') {
								builder.deleteCharAt(builder.length() - 1);
							}
							builder.append("]");
							builder.append(",");
						} else {
							// 其他类型作为对象
							builder.append("\"" + pName + "\":");
							// Recursion follows every nested getter, so the object graph must not
							// lead back to an object already being written.
							builder.append(BeanUtils.convertObjectToJSON(jsonSubObject));
							builder.append(",");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Drops the comma after the last property. An object with no written properties ends
			// as "{}", because its last character is then '{'.
			if (builder.charAt(builder.length() - 1) == ',') {
				builder.deleteCharAt(builder.length() - 1);
			}
			return builder.append('}').toString();
		}
		return null;
	}

	/**
	 * 根据set get或is方法名获取filed属性名
	 */
	private static String parseBeanPropertyNameByMethod(String methodName) {
		char firstChar;
		String pName = null;
		// Names of three characters or fewer give null, so "isA" or a bare "get" has no property
		// name.
		if (methodName == null || "".equals(methodName) || methodName.length() <= 3) {
			return null;
		}
		if ((methodName.startsWith("get") || methodName.startsWith("set") || methodName.startsWith("is"))
				&& ((methodName.startsWith("set") || methodName.startsWith("get")) ? methodName.length() > 3 : true)) {
			if (methodName.startsWith("is")) {
				pName = methodName.substring(2);
			} else {
				pName = methodName.substring(3);
			}
			// The first letter is lowered only when the second is not also uppercase: "getTitle"
			// gives "title", "getURL" keeps "URL" and "isOpen" gives "open". Adding 32 turns 'A'
			// to 'Z' into 'a' to 'z'.
			firstChar = pName.charAt(0);
			// A one-letter remainder, as in "setX", becomes "x".
			if (pName.length() == 1) {
				if (firstChar <= 'Z' && firstChar >= 'A') {
					firstChar += 32;
				}
				return String.valueOf(firstChar);
			} else {
				char secondChar = pName.charAt(1);
				if (firstChar <= 'Z' && firstChar >= 'A') {
					if (secondChar > 'Z' || secondChar < 'A') {
						firstChar += 32;
					}
				}
				return firstChar + pName.substring(1);
			}
		}
		return pName;
	}

	/**
	 * 根据filed属性名和前缀(set或get)获取方法名, the reverse of the above: "title" gives
	 * "setTitle", and "URL" gives "getURL".
	 */
	private static String parseMethodNameByBeanProperty(String prefix, String fieldName) {
		// fieldName must be non-empty, since charAt(0) throws on an empty name.
		return prefix + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}

	/**
	 * 判断数组中是否包含与对比数据一致的元素
	 */
	private static boolean isSubClass(Class<?>[] collections, Class<?> currentClass) {
		// Compares by identity, so only an element that is exactly currentClass matches;
		// interfaces further up the hierarchy do not count.
		for (int i = 0; i < collections.length; i++) {
			if (collections[i] == currentClass) {
				return true;
			}
		}
		return false;
	}
}
