/*
 * Lists the optional arguments of a Silink function, each with a readable description. isRequired
 * returns false for every constant.
 */
package com.pelnelio.ss.support.hwtools.internal.silink;

import com.pelnelio.ss.platform.api.apack.core.model.IFunctionArgument;

public enum SilinkArg implements IFunctionArgument {
	sn("Adapter Serial Number"),
	addr("Adapter IP address"),
	baseport("Automap baseport"),
	maplist("Channel maplist");
	
	private final String desc;
	
	private SilinkArg(String desc) {
		this.desc = desc;
	}
	
	@Override
	public boolean isRequired() {
		return false;
	}
	
	@Override
	public String description() {
		return desc;
	}
}
