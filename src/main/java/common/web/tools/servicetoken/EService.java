/*
 * Closed set of two service identifiers that carry no extra state.
 */
package common.web.tools.servicetoken;

public enum EService {
	MFC,
	TVE,
	;
}
