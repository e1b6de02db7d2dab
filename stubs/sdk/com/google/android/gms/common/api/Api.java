// Stand-in for Play services' Api.
package com.google.android.gms.common.api;

public class Api {
}
