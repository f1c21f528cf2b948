package com.calvodex.itsf.common.discovery.windows;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the properties of one discovered object into column values.
 */
public class WindowsDiscoveryUtil {

	private static final Logger LOGGER = Logger.getLogger(WindowsDiscoveryUtil.class.getName());

	/**
	 * One instance per transform class, shared by every row.
	 */
	private static final Map<String, Object> TRANSFORMERS = new ConcurrentHashMap<String, Object>();

	private WindowsDiscoveryUtil() {
	}

	/**
	 * The column value of the attribute for this object: the property read (the values of a
	 * multi-valued property joined with commas), passed through the attribute's transform method
	 * when it has one. Null when there is no value or the transform fails.
	 */
	public static String checkForConversion(WindowsAttributes attribute, Properties objectProperties) {
		Object value = attribute.getAttributeName() == null ? null : objectProperties.get(attribute.getAttributeName());
		if (attribute.getTransformClass() != null) {
			try {
				Object transformer = getTransformer(attribute.getTransformClass());
				Method method = transformer.getClass().getMethod(attribute.getTransformMethod(), Object.class, Map.class, Map.class);
				value = method.invoke(transformer, value, attribute.getArguments(), objectProperties);
			} catch (Exception exp) {
				LOGGER.log(Level.FINE, "Unable to transform attribute " + attribute + " : " + exp.getMessage()); //No I18N
				return null;
			}
		}
		if (value == null) {
			return null;
		}
		if (value instanceof Collection) {
			StringBuilder joined = new StringBuilder();
			for (Object element : (Collection<?>) value) {
				if (joined.length() > 0) {
					joined.append(',');
				}
				joined.append(element);
			}
			return joined.toString();
		}
		return value.toString();
	}

	private static Object getTransformer(String className) throws ReflectiveOperationException {
		Object transformer = TRANSFORMERS.get(className);
		if (transformer == null) {
			transformer = Class.forName(className).getDeclaredConstructor().newInstance();
			TRANSFORMERS.put(className, transformer);
		}
		return transformer;
	}
}
