package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Stands in for the IDE platform: the functions of the installed adapter packs. */
public class AdapterPackManager {
	private static final AdapterPackManager INSTANCE = new AdapterPackManager();
	private final List<IAdapterPackFunction> functions = new CopyOnWriteArrayList<>();

	public static AdapterPackManager instance() {
		return INSTANCE;
	}

	/** Installs a function, as the host does for each adapter pack it finds. */
	public void install(IAdapterPackFunction function) {
		functions.add(function);
	}

	public List<IAdapterPackFunction> findManagedFunctions(FunctionType type) {
		return findManagedFunctions(type, (function) -> true);
	}

	public List<IAdapterPackFunction> findManagedFunctions(FunctionType type, IAdapterPackFunctionFilter filter) {
		return functions.stream()
				.filter((function) -> function.type().equals(type) && filter.accept(function))
				.collect(Collectors.toList());
	}
}
