package com.zentatec.ngx.routing;

/**
 * Pairs a route's JSON text with its id. Both can be changed through setters after creation.
 */
public class SKJsonRoute {
	/**
	 * the response's body as Json
	 */
	private String routeAsJson;
	/**
	 * unique id identifying this route between other calculated routes
	 */
	private int uniqueId;

	/**
	 * Information representing a route in Json format
	 *
	 * @param routeAsJson the json representation of a route
	 * @param uniqueId    an int value which uniquely identifies this route
	 */
	public SKJsonRoute(String routeAsJson, int uniqueId) {
		this.routeAsJson = routeAsJson;
		this.uniqueId = uniqueId;
	}

	public String getRouteAsJson() {
		return routeAsJson;
	}

	public void setRouteAsJson(String routeAsJson) {
		this.routeAsJson = routeAsJson;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public String toString() {
		// The output includes the full JSON text, which can be long.
		final StringBuilder builder = new StringBuilder();
		builder.append("SKJsonRoute [routeAsJson=");
		builder.append(routeAsJson);
		builder.append(", uniqueId=");
		builder.append(uniqueId);
		builder.append("]");
		return builder.toString();
	}

}
