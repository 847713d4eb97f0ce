// Stand-in for the publisher SDK's extension data (the SDK is not served by any registry).
package com.tanwan.gamesdk.net.model;

public class ExtensionBean {
}
