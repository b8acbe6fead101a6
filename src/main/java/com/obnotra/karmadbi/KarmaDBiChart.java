/*
 * Builds a JFreeChart bar, line or pie chart from settings and string values gathered by the
 * setters and add methods, then writes it as a 500 by 300 JPEG. Callers fill the lists and set the
 * type and outfile, then call generate, which picks a builder by type. Bar and line charts share
 * categoryDataset to split the flat value list into series per x-axis value, while the pie chart
 * turns each value into one slice. Every value is parsed by number, and save writes the file.
 * State persists between calls, so one object can be regenerated after changing its type or
 * outfile.
 */
package com.obnotra.karmadbi;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Collects chart settings and data, and writes the chart as a JPEG to the outfile.
 */
public class KarmaDBiChart 
{
	/**
	 * generate acts only on these four codes; any other type, including the unset default 0,
	 * writes nothing.
	 */
	public static final int TYPE_VERTICAL_BAR = 1;
	public static final int TYPE_HORIZONTAL_BAR = 2;
	public static final int TYPE_PIE = 3;
	public static final int TYPE_LINE = 4;

	int	type;
	/**
	 * Only the pie chart reads this, as the maximum fraction digits for slice values; NumberFormat
	 * treats a negative count as zero.
	 */
	int	precision = 0;
	String outfile;
	String title;
	String yAxisLabel;
	String xAxisLabel;
	ArrayList labels = new ArrayList();
	ArrayList legendLabels = new ArrayList();
	ArrayList xAxisValues = new ArrayList();
	/**
	 * Kept as strings and parsed only inside generate, so a bad entry raises NumberFormatException
	 * from generate, not from addValues.
	 */
	ArrayList values = new ArrayList();
  
  
	public void setOutfile(String outfileName)
	{
		this.outfile = outfileName;
	}
	
	
	public void setTitle(String chartTitle)
	{
		this.title = chartTitle;
	}
	
	
	public void setType(int chartType)
	{
		this.type = chartType;
	}

	
	public void setPrecision(int digits)
	{
		this.precision = digits;
	}
	
	
	public void setXAxisLabel(String label)
	{
		this.xAxisLabel = label;
	}
	
	
	public void setYAxisLabel(String label)
	{
		this.yAxisLabel = label;
	}
	
	
	public void addLabels(String label)
	{
		this.labels.add(label);
	}
	
	
	public void addXAxisValues(String xValue)
	{
		this.xAxisValues.add(xValue);
	}
	
	
	public void addValues(String value)
	{
		this.values.add(value);
	}
	
	
	public void addLegendLabels(String legendLabel)
	{
		this.legendLabels.add(legendLabel);
	}
	
	
	
	/**
	 * Entry point:
	 * @throws IOException
	 */
	public void generate() throws IOException
	{
		// With no default branch, an unknown type returns quietly without creating the file.
		switch(this.type)
		{	
			case TYPE_VERTICAL_BAR:
			case TYPE_HORIZONTAL_BAR:
				generateBarChart();
			break;
			
			case TYPE_PIE:
				generatePieChart();
			break;
			
			case TYPE_LINE:
				generateLineChart();
			break;			
		}
	}
	
	
	private void generateBarChart() throws IOException
	{
		PlotOrientation orientation = (this.type == TYPE_HORIZONTAL_BAR) ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
		// The legend is shown only when legend labels were added; otherwise the generated "Series
		// n" names stay hidden.
		JFreeChart chart = ChartFactory.createBarChart(this.title, this.xAxisLabel, this.yAxisLabel, categoryDataset(), orientation, this.legendLabels.size() > 0, false, false);
		save(chart);
	}

	
	
	private void generatePieChart() throws IOException
	{
		DefaultPieDataset<String> dataset = new DefaultPieDataset<String>();
		for(int i=0;i<this.values.size();i++)
		{
			// Missing labels fall back to "Value i+1", and labels beyond the value count are
			// ignored; a repeated label replaces the earlier slice, since DefaultPieDataset keys
			// slices by label.
			String label = (i < this.legendLabels.size()) ? String.valueOf(this.legendLabels.get(i)) : "Value " + (i+1);
			dataset.setValue(label, number(i));
		}
		JFreeChart chart = ChartFactory.createPieChart(this.title, dataset, true, false, false);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(this.precision);
		((PiePlot<?>) chart.getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {1}", nf, NumberFormat.getPercentInstance()));
		save(chart);
	}
	
	
	private void generateLineChart() throws IOException
	{
		JFreeChart chart = ChartFactory.createLineChart(this.title, this.xAxisLabel, this.yAxisLabel, categoryDataset(), PlotOrientation.VERTICAL, this.legendLabels.size() > 0, false, false);
		save(chart);
	}


	/**
	 * Values come row by row, one per value column: with n values for each x-axis value, value k
	 * belongs to x-axis value k/n and series k%n, named by the legend labels.
	 */
	private DefaultCategoryDataset categoryDataset()
	{
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Integer division: with fewer values than x-axis values, series is 0, the loop never runs
		// and the dataset stays empty, which also avoids i % 0. Values beyond series times the x
		// count are dropped, e.g. 10 values over 3 x values give 3 series and skip the last.
		int series = this.xAxisValues.size() == 0 ? 0 : this.values.size() / this.xAxisValues.size();
		for(int i=0;i<series*this.xAxisValues.size();i++)
		{
			// In the line example, 36 values over 12 years give 3 series; value 4 lands in series
			// 1 ("C++") at x index 1 ("1991").
			int s = i % series;
			String name = (s < this.legendLabels.size()) ? String.valueOf(this.legendLabels.get(s)) : "Series " + (s+1);
			dataset.addValue(number(i), name, String.valueOf(this.xAxisValues.get(i / series)));
		}
		return dataset;
	}


	private Number number(int i)
	{
		Object v = this.values.get(i);
		// Double.valueOf accepts Java literal suffixes, so ".6f" parses to 0.6; a null entry stays
		// null and becomes a missing data point.
		return (v == null) ? null : Double.valueOf(v.toString().trim());
	}


	private void save(JFreeChart chart) throws IOException
	{
		// outfile must be set before generate, because new File(null) throws NullPointerException.
		ChartUtils.saveChartAsJPEG(new File(this.outfile), chart, 500, 300);
	}
	
	
	public static void main(String[] args)	
	{
		/*
		Bar Chart Example
		*/
		KarmaDBiChart chartB = new KarmaDBiChart();
		// The bar example has no legend labels, so its single series is named "Series 1" and no
		// legend appears.
		chartB.setType(TYPE_VERTICAL_BAR);
		chartB.setPrecision(-2);
		chartB.setOutfile(System.getProperty("user.home") + File.separator + "karmadbichart_vbar.jpg");
		chartB.setTitle("BarChart-Title");
		chartB.setYAxisLabel("Age Ranges");
		chartB.setXAxisLabel("Actual / Optimal");
		String barXAxisValues[] = {"20-25","25-30","30-35","35-40","40-45","45-50","50-55","55-60","60-65"}; 
		for(int i=0;i<barXAxisValues.length;i++)
		{
			chartB.addXAxisValues(barXAxisValues[i]);
		}
		String barValues[] = {".6f",".9f",".85f",".8f",".85f",".8f",".75f",".75f",".70f"}; 
		for(int i=0;i<barValues.length;i++)
		{
			chartB.addValues(barValues[i]);
		}
		
		try
		{
			chartB.generate();
		}
		catch (IOException e)
		{
			System.err.println("IOException on chart.generate(): " + e);
			e.printStackTrace();		
		}
		
		// Only the type and outfile change; the values and labels carry over, so the same nine
		// bars are drawn horizontally.
		chartB.setType(TYPE_HORIZONTAL_BAR);
		chartB.setOutfile(System.getProperty("user.home") + File.separator + "karmadbichart_hbar.jpg");
		try
		{
			chartB.generate();
		}
		catch (IOException e)
		{
			System.err.println("IOException on chart.generate(): " + e);
			e.printStackTrace();		
		}
		
		KarmaDBiChart chartL = new KarmaDBiChart();
		chartL.setType(TYPE_LINE);
		chartL.setOutfile(System.getProperty("user.home") + File.separator + "karmadbichart_line.jpg");
		chartL.setTitle("Programmers By Language");
		chartL.setYAxisLabel("Programmers");
		chartL.setXAxisLabel("Years");
		String lineLegendLabels[] = {"C","C++","Java"}; 
		for(int i=0;i<lineLegendLabels.length;i++)
		{
			chartL.addLegendLabels(lineLegendLabels[i]);
		}
		String lineXAxisValues[] = {"1990","1991","1992","1993","1994","1995","1996","1997","1998","1999","2001","2002"};
		for(int i=0;i<lineXAxisValues.length;i++)
		{
			chartL.addXAxisValues(lineXAxisValues[i]);
		}
		// There are 36 values for 12 years times 3 languages, grouped by year in C, C++, Java
		// order.
		String lineValues[] = {"100","0","0","200","0","0","300","0","0","400","100","0","100","200","100","200","400","200","100","500","300","0","700","400","100","900","500","100","100","100","200","200","300","300","300","900"}; 
		for(int i=0;i<lineValues.length;i++)
		{
			chartL.addValues(lineValues[i]);
		}
		
		try
		{
			chartL.generate();
		}
		catch (IOException e)
		{
			System.err.println("IOException on chart.generate(): " + e);
			e.printStackTrace();		
		}
		
		/*
		Pie Chart Example
		*/
		KarmaDBiChart chartP = new KarmaDBiChart();
		chartP.setType(TYPE_PIE);
		// A negative precision counts as zero, so slice values are shown rounded to whole numbers.
		chartP.setPrecision(-3);
		chartP.setOutfile(System.getProperty("user.home") + File.separator + "karmadbichart_pie.jpg");
		chartP.setTitle("Chart-Title");
		String pieLabels[] = {"Lab1","lab2","Lab3","lab4","Lab5","lab6","extra"}; 
		for(int i=0;i<pieLabels.length;i++)
		{
			chartP.addLegendLabels(pieLabels[i]);
		}
		String pieValues[] = {".1f",".2f",".3f",".4f",".5f",".6f",".7f"};		
		for(int i=0;i<pieValues.length;i++)
		{
			chartP.addValues(pieValues[i]);
		}
		try
		{
			chartP.generate();
		}
		catch (IOException e)
		{
			System.err.println("IOException on chart.generate(): " + e);
			e.printStackTrace();		
		}
	}
}
