/*
 * Declares an enum with no constants that keeps a fixed table of four mode numbers and hands out
 * copies of it.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

/**
 * Enum SignatureModeEnum.
 */
public enum SignatureModeEnum {
    /**
     * The lone semicolon closes the empty constant list; an enum body needs it before fields or
     * methods.
     */
    ;

    @SuppressWarnings("unused")
    private static int firstMode;
    @SuppressWarnings("unused")
    private static int secondMode;
    @SuppressWarnings("unused")
    private static int thirdMode;
    @SuppressWarnings("unused")
    private static int fourthMode;

    private final static int MODES[] = {1, 2, 3, 4};

    /**
     * Clona os Modos.
     * @return - Array de Modos.
     */
    @SuppressWarnings("unused")
    private static int[] cloneModes() {
        // Returns a copy so callers cannot change the shared table.
        return MODES.clone();
    }
}
