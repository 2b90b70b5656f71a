/*
 * Turns survey answers into pie or bar charts and writes them out as PNG images. The public
 * factory methods create an empty chart and pass it to renderChart or renderMatrix. Those load
 * data points through one of the fill methods, then addChartSettings builds a string property
 * table and applies it to the chart through a ChartPropertySetter. A string preference attribute
 * decides which data the fill step reads. The mode argument separately decides which chart type
 * and property set are used. Every method is static and shares only the constants, so calls share
 * no state.
 */
package app.report;

import survey.model.Matrix;
import survey.model.Option;
import survey.model.Question2;
import survey.model.ScaleQuestion;

import app.strings.PngWriter;
import app.strings.StringTable;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartPropertySetter;
import com.bridalix.chart.DataPoint;
import com.bridalix.chart.PieChart;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.awt.Image;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class ChartBuilder {

    /**
     * Height (or width for stacked bars) up to this many pixels uses the base divisor in
     * computeScale; above it the divisor grows.
     */
    private static final int SAMPLE_THRESHOLD = 200;
    private static final int SCALE_DIVISOR = 5;
    /**
     * Passed straight to the PngWriter constructor when encoding in writeImage.
     */
    private static final int PNG_COMPRESSION = 2;

    private static final Logger LOG = Logger.getLogger(StringTable.I(184930));

    public static final int MODE_PIE = 1;
    public static final int MODE_BAR = 2;
    public static final int MODE_STACKED = 3;
    public static final int MODE_PERCENT = 4;

    private static final String PIE_TYPE = "pie";
    private static final String BAR_TYPE = "bar";

    private static final String LABEL_MARKER = "@@";   

    /**
     * Used in both settings methods to size the legend: rows = nos / 7 + 1, so 6 labels give 1
     * row, 7 give 2 and 14 give 3.
     */
    private static final int LABELS_PER_ROW = 7;

    private static final String GRID_COLOR = "#CCCCCC";
    private static final String BACKGROUND_COLOR = "#EDEFE8";
    private static final String WHITE = "#FFFFFF";
    private static final String TEXT_COLOR = "#3F3F3F";

    /**
     * Comma-separated list of eighteen entries, each a pair of hex colours joined by a vertical
     * bar; the same string is put into the property table for both pie and bar charts.
     */
    public static final String PALETTE = " #AEE089|#d0e7be, "
    	+"#FFBA47|#fbc975, "
    	+"#A4C28C|#b7c9a8, "
		+"#FFE099|#ffecbf, "
		+"#F4FF99|#f8feca, "
		+"#D3EFFD|#e8f7ff, "
		+"#D9D7D8|#e9e7e8, "
		+"#DEA19C|#e2b4b0, "
		+"#9BBEDE|#b0c9e0, "
		+"#DBB8D9|#e0c8df, "
		+"#6b91be|#7da6d6, "
		+"#E8A1F5|#eeb8f7, "
		+"#FFB299|#fec5b3, "
		+"#FF99CC|#feafd6, "
		+"#A6EADE|#b9f0e6, "
		+"#E2DFA8|#e7e5cb, "
		+"#BDB277|#c9c193, "
		+"#E5FF99|#effcc9";


    /**
     * Every match of this pattern is removed from a label before it is cut to length in
     * abbreviateLabel.
     */
    private static final Pattern STRIP_PATTERN = Pattern.compile(StringTable.I(345572));

    public static PieChart createPieChart(SurveyDocument doc, ChartAttributes prefs, 
    		Question2 q, boolean showEmpty) {

    	// A question without indexes gets a bare PieChart with no samples and no properties, even
    	// though pie data may come from the weights.
    	if (q.getIndexes()==null){
    		return(new PieChart());
    	}
    	PieChart pie = new PieChart();
        renderChart(doc, prefs, q, pie, MODE_PIE, showEmpty);
        return pie;
    }
    public static BarChart createBarChart(SurveyDocument doc, ChartAttributes prefs, 
    		Question2 q, int mode, boolean showEmpty) {

    	if (q.getIndexes()==null){
    		return(new BarChart());
    	}
    	BarChart bar = new BarChart();
        renderChart(doc, prefs, q, bar, mode, showEmpty);
        return bar;
    }
    
    public static PieChart createPieChart(SurveyDocument doc, ChartAttributes prefs, 
    		Matrix matrix, boolean showEmpty, String idPrefix) {

    	// A matrix without cells yields an empty chart, so callers always get a non-null chart
    	// back.
    	if (matrix.getCells()==null){
    		return(new PieChart());
    	}
        
    	PieChart pie = new PieChart();
        renderMatrix(doc, prefs, matrix, pie, MODE_PIE, showEmpty, idPrefix);
        return pie;
    }
    public static BarChart createBarChart(SurveyDocument doc, ChartAttributes prefs, 
    		Matrix matrix, int mode, boolean showEmpty, String idPrefix) {

    	if (matrix.getCells()==null){
    		return(new BarChart());
    	}
        
    	BarChart bar = new BarChart();
        renderMatrix(doc, prefs, matrix, bar, mode, showEmpty, idPrefix);
        return bar;
    }

    
    /**
     * Writes chart to image output stream. Note that this method does not close output stream,
     * the caller is responsible of doing that.
     */
    public static boolean writeImage(Chart chart, OutputStream out, int width, int height) {
        // A null chart or any exception while encoding or flushing gives false; encoding errors
        // are logged with their full stack trace, not rethrown.
        if (chart==null) return false;

        Image img = chart.getImage(width, height);

        try {
            new PngWriter(PNG_COMPRESSION).encode(img, out);
            out.flush();
            return true;
        } catch (Exception ex) {
            LOG.error(StringTable.I(354514) +Utilities.getStackTraceAsString(ex));
            return false;
        }
    }

    private static void renderChart(SurveyDocument doc, ChartAttributes prefs, 
    		Question2 q, Chart chart, int mode, boolean showEmpty) {
        // The attribute value, not the chart class or mode, picks the data source. A match reads
        // the double weights; otherwise the integer indexes are read. The same flag is then passed
        // on to the settings step.
        String type = prefs.getAttribute(StringTable.I(354494));
        boolean pie = (type!=null && type.equals(StringTable.I(71044)));
        int labelSize = getLabelLength(prefs);
        if (pie) fillPieSamples(chart, q.getWeights(), q.getOptions(), showEmpty, labelSize);
        else fillBarSamples(chart, q.getIndexes(), q.getOptions(), showEmpty, labelSize);
        // Samples must be loaded before the settings are built, because addChartSettings reads the
        // sample labels and computeScale reads the sample values.
        addChartSettings(doc, prefs, pie, chart, mode, false);
    }
    
    private static void renderMatrix(SurveyDocument doc, ChartAttributes prefs, 
    		Matrix matrix, Chart chart, int mode, boolean showEmpty, String idPrefix) {
        String type = prefs.getAttribute(StringTable.I(354494));
        // When the attribute matches, matrix cells give their default value; otherwise they give
        // their id.
        boolean mflatValues = (type!=null && type.equals(StringTable.I(71044)));
        fillMatrixSamples(chart, matrix, mflatValues, showEmpty, idPrefix, getLabelLength(prefs) );
        addChartSettings(doc, prefs, mflatValues, chart, mode, true);
    }

    private static void addChartSettings(SurveyDocument doc, ChartAttributes prefs, boolean mflatValues, 
    		Chart chart, int mode, boolean matrix) {
        ChartPropertySetter chartSettings = new ChartPropertySetter();
        Hashtable params = new Hashtable();
        int labelSize = getLabelLength(prefs);

        int nos = 0;
        String[] slabels = chart.getSampleLabels();
        StringBuffer labels = new StringBuffer();
        // Each label is abbreviated and followed by the separator, so three labels give "a,b,c,"
        // with a trailing separator if that is the separator string; nos ends up equal to the
        // number of sample labels.
        for (int i=0; i<slabels.length; i++) {
            labels.append(abbreviateLabel(slabels[i], labelSize)).append(StringTable.I(345957));
            nos++;
        }
        params.put(StringTable.I(345960), nos+"");
        params.put(StringTable.I(345972), labels.toString());
        params.put(StringTable.I(345985), StringTable.I(345957));
        
        // A mode outside 1 to 4 matches no case, so no chart type is set, no component is bound
        // and only the label entries reach applyProperties.
        switch (mode) {
        case MODE_PIE:
            chartSettings.setChartType(StringTable.I(345006));
            chartSettings.bindComponent(chart);
            applyPieSettings(doc, prefs, params, mflatValues, nos, matrix);
            break;
        case MODE_BAR:
            chartSettings.setChartType(StringTable.I(344167));
            chartSettings.bindComponent(chart);
            applyBarSettings(doc, prefs, params, mflatValues, nos, matrix, false, 9);
            break;
        case MODE_STACKED:
            chartSettings.setChartType(StringTable.I(344167));
            chartSettings.bindComponent(chart);
            applyBarSettings(doc, prefs, params, mflatValues, nos, matrix, false, 8);
            break;
        case MODE_PERCENT:
            chartSettings.setChartType(StringTable.I(344167));
            chartSettings.bindComponent(chart);
            applyBarSettings(doc, prefs, params, mflatValues, nos, matrix, true, 9);
            break;
        }
        
        // the chart expects lower-case keys
        Enumeration enume = params.keys();
        // Runs after all mode and preference entries are in the table, so keys copied from the
        // preferences are lower-cased as well; each entry is removed and put back under its
        // lower-case key.
        while(enume.hasMoreElements()){
        	String key = (String)enume.nextElement();
        	String value = (String)params.get(key);
        	params.remove(key);
        	if (value!=null) {
        		params.put(key.toLowerCase(), value);
        	}
        }
        
        
        
        // The first attribute (default 150) is passed as width and the second (default 100) as
        // height. The scale is rounded and kept at least 1, so a pie, where computeScale returns
        // 0, gets 1. A bar with max 12 and height 100 gives 12 / 5 = 2.4, which rounds to 2.
        long scale = Math.max(1, Math.round(computeScale(chart, mode,
            Utilities.toInt(prefs.getAttribute(StringTable.I(184976)), 150), 
            Utilities.toInt(prefs.getAttribute(StringTable.I(184956)), 100))));
        // Added after the lower-casing pass, so this key goes in exactly as the string table
        // returns it.
        params.put( StringTable.I(346000), scale+"");
        chartSettings.applyProperties(params);
    }

    private static void applyPieSettings(SurveyDocument doc, ChartAttributes prefs, Hashtable params, 
    		boolean mflatValues, int nos, boolean matrix) {
        int dec = prefs.getDecimals();
        // An empty preference set selects the built-in values below. A non-empty one copies its
        // value attributes over the table, replacing any entries already set under the same keys.
        boolean useCustom = prefs.isEmpty();

        params.put(StringTable.I(345891), dec + "");
        params.put( StringTable.I(345600), StringTable.I(71044));
        
        params.put(StringTable.I(345911), StringTable.I(345865));
        params.put(StringTable.I(345848), StringTable.I(345865));
        params.put(StringTable.I(345929), StringTable.I(345865));
        
        params.put(StringTable.I(345590), StringTable.I(71044));
        // Matrix charts get two extra entries that single-question pies do not.
        if (matrix){
        	params.put(StringTable.I(345945), StringTable.I(71044));
            params.put(StringTable.I(185164), StringTable.I(71044));
        }
        int rows = (nos/LABELS_PER_ROW) + 1;
        params.put(StringTable.I(345620), rows+"");
        params.put(StringTable.I(345805), StringTable.I(345821));
        params.put(StringTable.I(345829), StringTable.I(345821));
        
        // Only when the data came from weights or default values does the table get the two extra
        // entries and the decimal count.
        if (mflatValues) {
        	params.put( StringTable.I(344835), StringTable.I(72641));
        	params.put( StringTable.I(344082), StringTable.I(72641));
        	params.put( StringTable.I(345647), dec + "");
        }

        params.put(StringTable.I(345680), PALETTE);
        if (useCustom) {
            params.put(StringTable.I(185017), StringTable.I(71044));
            params.put(StringTable.I(185145), StringTable.I(185151));
            params.put( StringTable.I(185164), StringTable.I(71044));
            params.put(StringTable.I(185173), StringTable.I(185062));
            params.put(StringTable.I(185202), StringTable.I(71398));
            params.put( StringTable.I(345600), StringTable.I(71044));
            params.put(StringTable.I(185128), StringTable.I(345840));
        } else {
            params.putAll(prefs.getValueAttributes().getMap());
        }

    }

    private static void applyBarSettings(SurveyDocument doc, ChartAttributes prefs, Hashtable params,
    		boolean mflatValues, int nos, boolean matrix, boolean mpercent, int mbarType) {
        int dec = prefs.getDecimals();
        // As in the pie settings, an empty preference set selects the built-in label entries;
        // otherwise the preference label attributes are copied in.
        boolean useCustom = prefs.isEmpty();

        params.put(StringTable.I(345590), StringTable.I(71044));
        if (matrix){
        	params.put( StringTable.I(345600), StringTable.I(71044));
        	params.put( StringTable.I(185164), StringTable.I(71044));
        }        	
        else {
        	params.put( StringTable.I(185112), StringTable.I(345613));
        }
        
        int rows = (nos/LABELS_PER_ROW) + 1;
        params.put(StringTable.I(345620), rows+"");
        
        // Stacked mode passes 8 and both plain and percent bars pass 9; these two checks choose
        // the value stored under the same key.
        if (mbarType==8){
        	params.put(StringTable.I(345634), StringTable.I(256622));
        }
        if (mbarType==9){
        	params.put(StringTable.I(345634), StringTable.I(151865));
        }
        
        if (mflatValues) {
        	params.put( StringTable.I(344835), StringTable.I(72641));
        	params.put( StringTable.I(344082), StringTable.I(72641));
        	params.put( StringTable.I(345647), dec + "");
        }        

        params.put(StringTable.I(345666), StringTable.I(71044));
        
        params.put(StringTable.I(345680), PALETTE);
        params.put(StringTable.I(345693), StringTable.I(345702));
        params.put(StringTable.I(185017),StringTable.I(71044));
        params.put(StringTable.I(185026), StringTable.I(345708));
        params.put( StringTable.I(345711), StringTable.I(345727));
        params.put( StringTable.I(345735), StringTable.I(345760));
        params.put( StringTable.I(345768),StringTable.I(71044));
        params.put( StringTable.I(345781), StringTable.I(345797));
        params.put(StringTable.I(345805), StringTable.I(345821));
        params.put(StringTable.I(345829), StringTable.I(345821));
            
        
        if (useCustom) {
            params.put(StringTable.I(185037), StringTable.I(71044));
            params.put(StringTable.I(185049), StringTable.I(185062));
            params.put(StringTable.I(185080), StringTable.I(185089));
            params.put(StringTable.I(185093), StringTable.I(71044));

            params.put(StringTable.I(185128), StringTable.I(345840));
        } else {
            params.putAll(prefs.getLabelAttributes().getMap());
        }
        // Applied last so that, in percent mode, these entries override both the built-in values
        // and anything copied from the preference label attributes.
        if (mpercent) {
            params.put( StringTable.I(185164), StringTable.I(71044));
            params.put( StringTable.I(345848), StringTable.I(345865));
            params.put(StringTable.I(345873), StringTable.I(71398));
            params.put( StringTable.I(185112), StringTable.I(345613));
            params.put(StringTable.I(185017),StringTable.I(71044));
            params.put(StringTable.I(185026), StringTable.I(345888));
        }
    }

    /**
     * options must be at least as long as weight, since options[i] is read for every kept weight.
     */
    private static void fillPieSamples(Chart pie, double[] weight, Option[] options, boolean showEmpty, int labelSize) {
        ArrayList _samples = new ArrayList();
        ArrayList _labels = new ArrayList();
        for (int i=0; i<weight.length; i++) {
            double value = weight[i];
            // Zero weights are dropped unless showEmpty is set. Each DataPoint keeps its original
            // index, so weights {3, 0, 5} without showEmpty give points at 0 and 2 with no point
            // at 1.
            if (showEmpty || value!=0) {
                String label = abbreviateLabel(options[i].getLabel(), labelSize);
                _samples.add(new DataPoint(i, value, label, label));
                _labels.add(label);
            }
        }

        // The kept points and labels are copied into arrays of matching length, because the chart
        // is given one array per series; all points go into series 0.
        int size = _samples.size();
        DataPoint[] samples = new DataPoint[size];
        String[] labels = new String[size];
        for (int i=0; i<size; i++) {
            samples[i] = (DataPoint)_samples.get(i);
            labels[i] = (String)_labels.get(i);
        }

        pie.setSampleCount(size);
        pie.setSamples(0, samples);
        pie.setSampleLabels(labels);
    }

    /**
     * Integer counts are handled the same way as pie weights: zeros are skipped unless showEmpty
     * is set, original indexes are kept, and everything goes into series 0.
     */
    private static void fillBarSamples(Chart bar, int[] indexes, Option[] options, boolean showEmpty, int labelSize) {
        ArrayList _samples = new ArrayList();
        ArrayList _labels = new ArrayList();
        for (int i=0; i<indexes.length; i++) {
            int value = indexes[i];
            if (showEmpty || value!=0) {
                String label = abbreviateLabel(options[i].getLabel(), labelSize);                
                _samples.add(new DataPoint(i, value, label, label));
                _labels.add(label);
            }
        }

        int size = _samples.size();
        DataPoint[] samples = new DataPoint[size];
        String[] labels = new String[size];
        for (int i=0; i<size; i++) {
            samples[i] = (DataPoint)_samples.get(i);
            labels[i] = (String)_labels.get(i);
        }

        bar.setSampleCount(size);
        bar.setSamples(0, samples);
        bar.setSampleLabels(labels);
    }

    /**
     * The fifth parameter receives the caller's showEmpty flag; when it is true, the last row of
     * cells and the last cell of each row are left out of the chart.
     */
    private static void fillMatrixSamples(Chart mchart, Matrix matrix, boolean mflatValues, boolean gettingDefValue, String idPrefix, int labelSize) {
       ScaleQuestion[][] cells = matrix.getCells();
       ListItem[] rows = matrix.getRows();
       ListItem[] columns = matrix.getColumns(); 

       // Each matrix row becomes one series, so a 4-row matrix with the flag set gives 3 series.
       int nos = cells.length;
       if (gettingDefValue) {
    	   nos = nos -1;
       }
       
       DataPoint[] samples;
       String[] seriesLabels = new String[nos];
       String[] sampleLabels;
       String label;
       ScaleQuestion q;
       double value;
        
       mchart.setSeriesLabelsOn(true);
       mchart.setSeriesCount(nos);
       
       for (int j=0; j<nos; j++) {
    	   String rowNameString = rows[j].getListItemName();
    	   // Everything up to and including the first occurrence of idPrefix is removed. For
    	   // example, "Q7_Often" with prefix "_" becomes "Often"; a name without the prefix is
    	   // kept whole.
    	   int idx = rowNameString.indexOf(idPrefix);
    	   if (idx!=-1) {
    		   rowNameString = rowNameString.substring(idx+idPrefix.length());
    	   }
    	   seriesLabels[j] = abbreviateLabel(rowNameString, labelSize);

    	   int dataLength = cells[j].length;
    	   if (gettingDefValue){
    		   dataLength -= 1;
    	   }
    	   samples = new DataPoint[dataLength];
    	   sampleLabels = new String[dataLength];

    	   for (int i=0; i<dataLength; i++) {

    		   // Column labels are taken by position from the columns list, which must have at
    		   // least dataLength entries for every row.
    		   String column = columns[i].getListItemName();
    		   idx = column.indexOf(idPrefix);
    		   if (idx!=-1){
    			   column = column.substring(idx+idPrefix.length());
    		   }
    	         
    		   label = abbreviateLabel(column, labelSize);
    		   value = 0;

    		   q = cells[j][i];
    		   // Missing cells stay at 0, so every column still gets a DataPoint and all series
    		   // keep the same positions.
    		   if (q!=null) {
                   if (mflatValues){
                	   value = q.getDefaultValue();
                   }
                   else {
                	   value = q.getId();
                   }
               }

               samples[i] = new DataPoint(i, value, label, label);
               sampleLabels[i] = label;
           }
           // Sample count and sample labels are set again for each row, so the values from the
           // last row processed are the ones the chart keeps.
           mchart.setSampleCount(dataLength);
           mchart.setSamples(j, samples);
           mchart.setSampleLabels(sampleLabels);
       }
       mchart.setSeriesLabels(seriesLabels);
    }

    private static String abbreviateLabel(String original, int maxLength) {
        // A null label becomes an empty string, so a missing option label never stops a chart from
        // being built.
        if (original==null) return "";
        original = STRIP_PATTERN.matcher(original).replaceAll("");
        // Cutting happens after stripping, so with a limit of 30 a 45-character label without
        // pattern matches keeps its first 30 characters.
        if (original.length()>maxLength) return original.substring(0, maxLength);
        return original;
    }

    private static int getLabelLength(ChartAttributes attribs) {
        // A missing or unparseable attribute falls back to 30 characters.
        return Utilities.toInt(attribs.getAttribute(StringTable.I(184995)), 30);
    }


    private static double computeScale(Chart chart, int mode, int width, int height) {
        // Pies have no value axis, so 0 is returned and the caller raises it to 1.
        if (mode==MODE_PIE) return 0d;

        int ns = chart.getSeriesCount();
        double max = 0d;

        // With one series the largest sample is the peak. With several, non-percent modes add the
        // series together at each position and take the largest sum. Percent mode takes the
        // largest single value across all series.
        if (ns==1) {
            max = Utilities.getMaxValue(chart.getSampleValues(0));
        } else if (MODE_PERCENT!=mode) {
            double[] values = new double[chart.getSampleCount()];
            for (int i=0; i<ns; i++)
                for (int j=0; j<chart.getSampleCount(); j++)
                    values[j] += chart.getSampleValues(i)[j];
            max = Utilities.getMaxValue(values);
        } else {
            double[] values = new double[ns];
            for (int i=0; i<ns; i++) values[i] = Utilities.getMaxValue(chart.getSampleValues(i));
            max = Utilities.getMaxValue(values);
        }

        // Stacked bars measure along the width and the other bar modes along the height.
        int length = (mode!=MODE_STACKED) ? height : width;
        double scale = 0d;
        if (length <= SAMPLE_THRESHOLD) {
            // For example, a max of 50 on a 150-pixel length gives 50 / 5 = 10. On 420 pixels, 220
            // above the threshold holds two full hundreds, so the divisor is 5 + 4 = 9 and the
            // result is about 5.56, which the caller rounds to 6.
            scale = max / (double)SCALE_DIVISOR;
        } else {
            // two more divisions for every full 100 above the threshold
            scale = max / (double)(SCALE_DIVISOR+((length-SAMPLE_THRESHOLD)/100)*2);
        }
        return scale;
    }
}
