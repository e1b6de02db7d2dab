package com.melbevan.mytrip.dto;

import com.melbevan.mytrip.BuildCfg;
import com.melbevan.mytrip.FordApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Trip
{
	public List<Integer> placesVisited;
	public int postCount;
	public double distanceTravelled;
	public boolean didNotifyStart;
	public Date startDate;
	public Date completionDate;
	public Place place;
	public String name;
	public String id;

	public Trip()
	{
		// Starts empty so a new trip can record visits at once.
		placesVisited = new ArrayList<Integer>();
	}

	public static List<Trip> getTrips()
	{
		// Falls back to an empty JSON array when nothing is stored, so callers get an empty list.
		String s = FordApplication.getSettings().getString("trips", "[]");
		Type t = new TypeToken<ArrayList<Trip>>(){}.getType();
		Gson g = new Gson();
		return g.fromJson(s, t);
	}

	public static Trip getTripById(String id) {
		List<Trip> trips = getTrips();
		for (Trip t : trips) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the first stored trip that started before now and has no completionDate, or null.
	 */
	public static Trip getActiveTrip()
	{
		List<Trip> trips = getTrips();
		for (Trip t : trips)
			if (t.startDate.compareTo(new Date()) == -1 && t.completionDate == null)
				return t;
		return null;
	}

	public static Boolean hasUpcomingTrip()
	{
		List<Trip> trips = getTrips();
		for (Trip t : trips)
			if (t.startDate.compareTo(new Date()) == 1)
				return true;
		return false;
	}

	public static void removeUpcomingTrip()
	{
		List<Trip> trips = getTrips();
		// Decrementing i after a removal rechecks the element that shifts into slot i; with future
		// trips at 0 and 1, both get removed.
		for (int i = 0; i < trips.size(); i++)
			if (trips.get(i).startDate.compareTo(new Date()) == 1)
				trips.remove(i--);
		Gson g = new Gson();
		FordApplication.getSettings().edit().putString("trips", g.toJson(trips)).apply();
	}

	public static int getPostCount()
	{
		int ret = 0;
		List<Trip> trips = getTrips();
		for (Trip t : trips)
			ret += t.postCount;
		return ret;
	}

	public void addToTripList()
	{
		Gson g = new Gson();
		List<Trip> trips = getTrips();
		// Appends without checking ids, so adding the same trip twice stores it twice.
		trips.add(this);
		FordApplication.getSettings().edit().putString("trips", g.toJson(trips)).apply();
	}

	public void stopTrip()
	{
		// Set before save() so the stored copy is marked finished; the application's last location
		// and at-place state are then reset.
		completionDate = new Date();
		save();
		FordApplication.getInstance().setLastLocation(0, 0);
		FordApplication.getInstance().setAtPlace(-1, 0);
	}

	public void addDistanceTraveled(double dist)
	{
		distanceTravelled += dist;
	}

	public void save()
	{
		Gson g = new Gson();
		List<Trip> trips = getTrips();
		for (int i = 0; i < trips.size(); i++)
		{
			// Replaces the first stored trip with a matching id; if none matches, the list is
			// written back unchanged and this trip is not stored.
			if (trips.get(i).id.equals(id)) {
				trips.set(i, this);
				break;
			}
		}
		FordApplication.getSettings().edit().putString("trips", g.toJson(trips)).apply();
	}

	public String getTimelineURL()
	{
		// For id "abc" this gives ServiceBaseUrl + "/views/" + current lang +
		// "/timeline/abc?app=1".
		return BuildCfg.ServiceBaseUrl + "/views/"+FordApplication.getInstance().getLang()+"/timeline/" + id + "?app=1";
	}
}
