/*
 * Program entry point whose main method does nothing.
 */
package br.com.torlavia;

public class LSAAssinaturaMain {
    
    public static void main(String[] args) throws Exception {
    }
    
}
