/*
 * Deprecated subclass that adds no members, so it behaves exactly like ApiBaseResponse.
 */
package common.web.tools.http.model.response;

import common.base.tools.api.model.ApiBaseResponse;

@Deprecated
public class WebApiBaseResponse extends ApiBaseResponse {

}
