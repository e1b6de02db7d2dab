package com.melbevan.mytrip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melbevan.mytrip.dto.Trip;

import java.util.Date;
import java.util.UUID;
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

	/** Registers a new user with the service and stores its token, as a sign-up does. */
	static String signIn()
	{
		String token = UUID.randomUUID().toString();
		service().users.put(token, new StubRestService.User());
		FordApplication.getInstance().setToken(token);
		return token;
	}

	/** Stores a trip to place 3 named after its id, starting startOffset ms from now. */
	static Trip trip(String id, long startOffset, Date completion)
	{
		Trip t = new Trip();
		t.id = t.name = id;
		t.place = service().places.get(3);
		t.startDate = new Date(System.currentTimeMillis() + startOffset);
		t.completionDate = completion;
		t.addToTripList();
		return t;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the service has been idle for 200 ms and idles the main looper, so that no answer
	 * to a request of this test reaches the next one.
	 */
	static void settle()
	{
		long quiet = System.currentTimeMillis();
		for (long end = quiet + 10000; System.currentTimeMillis() - quiet < 200 && System.currentTimeMillis() < end; )
		{
			if (service().busy.get() > 0)
				quiet = System.currentTimeMillis();
			pause();
			idle();
		}
	}

	static void pause()
	{
		try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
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
			pause();
		}
	}
}
