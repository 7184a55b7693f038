/*
 * Declares an empty package-private final class with no fields or methods.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

final class OperationTypeSwitchMap {

}
