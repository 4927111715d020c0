package com.pelnelio.ss.platform.api.apack.core.model;

/** Stands in for the IDE platform: a run of an adapter-pack function. */
public interface IAdapterPackJob {

	/** Waits until the run has ended. */
	void join() throws InterruptedException;
}
