package com.valrovel.mymoney;

/**
 * Implemented by the three report pages; ReportActivity calls it on the page that is selected,
 * so that it takes the dates another page may have changed.
 */
interface updateParams {
   void UpdateParams();
}
