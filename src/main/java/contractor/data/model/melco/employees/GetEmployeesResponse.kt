/*
 * Names a list of GetEmployeesResponseItem so the whole employee array is one type.
 */
package contractor.data.model.melco.employees

class GetEmployeesResponse : ArrayList<GetEmployeesResponseItem>() {
}
