/*
 * Stand-in for the POSPrinterConst of Bixolon's Android printer SDK (served by no registry): the
 * JavaPOS station constant the app uses.
 */
package jpos;

public interface POSPrinterConst {
    int PTR_S_RECEIPT = 2;
}
