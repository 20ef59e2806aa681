package com.evvador.datas;

/**
 * A unit of a print job. PrepareManager keeps a reference to the one it is printing.
 */
public class PrintingItemTask {
}
