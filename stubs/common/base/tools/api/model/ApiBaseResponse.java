// Stand-in for ApiBaseResponse of the maker's separate base-tools library, which no registry
// serves; the parent of WebApiBaseResponse, which uses none of its members.
package common.base.tools.api.model;

public class ApiBaseResponse {

}
