/*
 * The extension type that supplies the calculation task of a tax task type; registered per type
 * under "TaxCalTaskSupplier" followed by the type.
 */
package kd.sit.sitcs.business.api;

public interface TaxCalTaskSupplier extends BaseTaxCalSupplier {

}
