/*
 * The extension type that supplies the cancel task of a tax task type; registered per type under
 * "TaxCalCancelTaskSupplier" followed by the type.
 */
package kd.sit.sitcs.business.api;

public interface TaxCalCancelTaskSupplier extends BaseTaxCalSupplier {

}
