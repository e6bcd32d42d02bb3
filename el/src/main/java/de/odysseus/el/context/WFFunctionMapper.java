/*
 * Maps EL function names to static Java methods so expressions can call formatting and
 * collection-aggregate helpers. The first call to resolveFunction loads the two helper classes by
 * name through TypesContainer and looks up their methods by reflection. Later calls read the same
 * static map. Only the local name is used, so a function resolves the same way under any prefix.
 */
package de.odysseus.el.context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.FunctionMapper;

import kd.bos.dataentity.TypesContainer;

public class WFFunctionMapper extends FunctionMapper {
	/**
	 * Shared by all instances; its keys are the function names usable in expressions.
	 */
	private static Map<String, Method> functions = new HashMap<String, Method>();

	/**
	 * Returns null for a name that is not registered.
	 */
	@Override
	public Method resolveFunction(String prefix, String localName) {
		// The map is filled on the first call and reused after that, because it is static; the lock
		// keeps other threads from reading it while it is filled.
		synchronized (functions) {
			if (functions.size() < 1)
				initFunctions();
			return functions.get(localName);
		}
	}

	private void initFunctions() {
		try {
			// Each formatting function takes a List and an Object. A missing class or method
			// surfaces from resolveFunction as a RuntimeException.
			Class<?> clazz = TypesContainer.getOrRegister("kd.bos.workflow.engine.impl.el.functions.FunctionParser");
			functions.put("absenum", clazz.getMethod("getEnumText", new Class<?>[] { List.class, Object.class }));
			functions.put("amountdateformat", clazz.getMethod("formatAmountDate", new Class<?>[] { List.class, Object.class }));
			functions.put("standardformat", clazz.getMethod("formatStandardAmountDate", new Class<?>[] { List.class, Object.class }));
			functions.put(DATE_FORMAT, clazz.getMethod(FORMAT_DATE, new Class<?>[] { List.class, Object.class }));

			Class<?> collectionClazz = TypesContainer
					.getOrRegister("kd.bos.workflow.engine.impl.el.functions.collection.CollectionFunctionParser");
			// The aggregate functions take two List arguments.
			functions.put("sum", collectionClazz.getMethod("getSumFuncParseVal", new Class<?>[] { List.class, List.class }));
			functions.put("avg", collectionClazz.getMethod("getAvgFuncParseVal", new Class<?>[] { List.class, List.class }));
			functions.put("max", collectionClazz.getMethod("getMaxFuncParseVal", new Class<?>[] { List.class, List.class }));
			functions.put("min", collectionClazz.getMethod("getMinFuncParseVal", new Class<?>[] { List.class, List.class }));
			functions.put("first", collectionClazz.getMethod("getFirstFuncParseVal", new Class<?>[] { List.class, List.class }));
			functions.put("count", collectionClazz.getMethod("getCountFuncParseVal", new Class<?>[] { List.class, List.class }));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 日期格式化的方法名
	 */
	public static final String FORMAT_DATE = "formatDate";
	/**
	 * Function name under which the date-format method is registered.
	 */
	public static final String DATE_FORMAT = "dateformat";
}
