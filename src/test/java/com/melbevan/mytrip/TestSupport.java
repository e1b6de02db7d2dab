package com.melbevan.mytrip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubservice.StubRestService;

/** Starts the stub REST service once for the whole run, and waits for service calls on the main looper. */
final class TestSupport
{
	static StubRestService service;

	static StubRestService service()
	{
		try
		{
			if (service == null)
				service = StubRestService.start(18089);
			return service;
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for the service");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
