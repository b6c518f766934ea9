package dcv.sm.placer.requirements;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
class ObjectPropertyGetter {
	private static final Splitter SPLITTER = Splitter.on(".");

	private final Map<String, Method> mMethods = new ConcurrentHashMap<>();

	/**
	 * Gets the property of the specified property key of the object.
	 *
	 * @param obj
	 * @param propertyKey
	 * @return the property of the specified property key of the object, null if
	 *         not found
	 */
	Object getProperty(final Object obj, final String propertyKey) {
		Preconditions.checkArgument(obj != null, "obj is null.");
		Preconditions.checkArgument(StringUtils.isNotBlank(propertyKey), "propertyKey is blank.");

		Object currObj = obj;

		for (final String property : SPLITTER.split(propertyKey)) {
			if (!isPropertyValid(property)) {
				return null;
			}

			final Method m = getMethod(currObj, "get" + property);
			if (m == null) {
				return null;
			}

			currObj = invoke(currObj, m);
			if (currObj == null) {
				return null;
			}
		}
		return currObj;
	}

	private boolean isPropertyValid(final String property) {
		return StringUtils.isNotBlank(property);
	}

	private Method getMethod(final Object obj, final String methodName) {
		final String methodKey = buildMethodKey(obj, methodName);
		Method m = mMethods.get(methodKey);
		if (m != null && m.getDeclaringClass() == obj.getClass()) {
			return m;
		}

		try {
			m = obj.getClass().getMethod(methodName);
			mMethods.put(methodKey, m);
			return m;
		} catch (final NoSuchMethodException e) {
			log.debug("Cannot get method {} on object {}.", methodName, obj);
			return null;
		}
	}

	/**
	 * Builds the method key.
	 *
	 * @param obj
	 * @param methodName
	 * @return the method key for the specified object and method name
	 */
	private String buildMethodKey(final Object obj, final String methodName) {
		return obj.getClass().getName() + "-" + methodName;
	}

	private Object invoke(final Object obj, final Method method) {
		try {
			return invokeWorker(obj, method);
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.debug("Could not invoke method {} on object {}.", method, obj);
			return null;
		}
	}

	@VisibleForTesting
	Object invokeWorker(final Object obj, final Method method)
			throws InvocationTargetException, IllegalAccessException {
		return method.invoke(obj);
	}
}
