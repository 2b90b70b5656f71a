package com.bridalix.survey.view.survey;

import strings.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.util.DoublePairList;
import com.bridalix.survey.util.Utilities;

import survey.model.Chart2;
import survey.model.Element2;
import survey.model.Form;
import survey.model.Grid;
import survey.model.Matrix;
import survey.model.Option;
import survey.model.Question2;
import survey.model.ScaleQuestion;
import survey.model.TextQuestion;

import java.util.ArrayList;
import java.util.Random;

/**
 * Randomizes questions or matrices by generating a sample distribution.
 */
public class ResultCursor {
  
  /** Minimum weight for question answer alternative when creating sample chart. */
  private static final int MIN_WEIGHT = 5;
  /** Maximum weight for question answer alternative when creating sample chart. */
  private static final int MAX_WEIGHT = 100;
  /** Number of value ranges in a sample scale distribution. */
  private static final int BUCKET_COUNT = 5;
  /** First start value when we are calculating the value distribution. */
  private static final double START_VALUE = 0;
  /** Last value in the distribution. */
  private static final double END_VALUE = 51;
  
  /**
   * Randomizes a matrix.
   * @param obj matrix
   */
  protected static void randomizeMatrix(Element2 obj) {
    // Every cell is replaced by a new ScaleQuestion. Its id holds a random weight from 5 to 100,
    // and its minimum holds that weight's percentage share.
    Matrix matrix = (Matrix) obj;
    long total = 0;   
    
    Random rand = new Random();
    ScaleQuestion[][] cells = matrix.getCells();
    for (int i = 0; i < cells.length; i++) {
      // The column count is taken from row 0, so all rows must be at least that long.
      for (int j = 0; j < cells[0].length; j++) {
        ScaleQuestion q = new ScaleQuestion();
        long weight = nextInt(rand, MIN_WEIGHT, MAX_WEIGHT);
        q.setId(weight);
        cells[i][j] = q;
        total += weight;
      }
    }
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j < cells[0].length; j++) {
        ScaleQuestion q = cells[i][j];
        // This is long integer division, so shares are truncated: a weight of 7 out of a total of
        // 33 gives 21.0.
        q.setMinimum((double)(q.getId() * 100 / total));
      }
    }
  }
  
  /**
   * Randomizes a question result collection.
   * @param q question
   * @param quest object to randomize
   * @param decimals number of decimals
   */
  protected static void randomizeByQuestion(Question q, Element2 quest, int decimals) {
    if (q == null || quest == null)
      return;
    
    // Question types other than 1 to 5 leave the element unchanged.
    switch (q.getQuestionType()) {
    case 1:
    case 3:
    case 5:
      randomizeValues((Question2) quest);
      break;
    case 2:
      randomizeChart((Chart2) quest, decimals);
      break;
    case 4:
      randomizeGrid((Grid) quest, decimals);
      break;
    }
  }
  
  /**
   * Randomizes a tag fields element.
   * @param tf table field
   * @param quest object to randomize
   * @param decimals number of decimals
   */
  protected static void randomizeByTagField(QuestionTagField tf, Element2 quest, 
      int decimals) {
    if (tf == null || quest == null)
      return;
    
    // Tag field types other than 1, 2, 4 and 5 leave the element unchanged.
    switch (tf.getTagFieldType()) {
    case 1:
    case 2:
      randomizeValues((Question2) quest);
      break;
    case 4:
    case 5:
      randomizeChart((Chart2) quest, decimals);
      break;
    }
  }
  
  /**
   * Creates random distribution of values for questions. The values are generated 
   * using {@link java.util.Random} class.
   * 
   * @param quest question to randomize
   */
  private static void randomizeValues(Question2 quest) {
    Random rand = new Random();
    // The index array is overwritten in place with weights. A null array leaves the question
    // untouched.
    int[] indexes = quest.getIndexes();
    if (indexes == null)
      return;
    
    long total = 0;
    for (int i = 0; i < indexes.length; i++) {
      int weight = nextInt(rand, MIN_WEIGHT, MAX_WEIGHT);
      indexes[i] = weight;
      total += weight;
    }
    
    double[] weights = quest.getWeights();
    // The weights array must be no longer than the index array, or indexing fails.
    for (int i = 0; i < weights.length; i++) {
      // Each weight becomes a truncated percentage of the total. For example, weights 20, 30 and
      // 50 give 20.0, 30.0 and 50.0.
      weights[i] = indexes[i] * 100 / total;
    }
    
    quest.setIndexes(indexes);
    quest.setWeights(weights);
    quest.setFirstId(total);
    quest.setFirstId(total);
  }
  
  /**
   * Creates random distribution of values for scale questions.
   * @param chart chart to randomize
   * @param decimals number of decimals
   */
  private static void randomizeChart(Chart2 chart, int decimals) {
    // create pairs of start and end values
    DoublePairList lst = new DoublePairList();
    Option[] opt = new Option[BUCKET_COUNT];
    
    // Fresh five-slot arrays make randomizeValues fill exactly one weight per bucket.
    chart.setIndexes(new int[BUCKET_COUNT]);
    chart.setWeights(new double[BUCKET_COUNT]);
    
    // width of each value range
    double val = 10.2;
    // start of the current value range
    double start = START_VALUE;
    
    // put start and corresponding end value together using 
    // a predefined interval val
    for (int i = 0; i < BUCKET_COUNT; i++) {
      // Five ranges of width 10.2 start at 0: 0–10.2, 10.2–20.4 and so on, with the last ending at
      // about 51.
      double end = start + val;
      lst.addPair(start, end);
      opt[i] = new Option(formatRange(chart, start, end, decimals));
      start += val;
    }
    
    chart.setStyle(lst);
    chart.setOptions(opt);
    randomizeValues(chart);
  }
  
  /**
   * Creates text representation of start and end value.
   * @param chart chart
   * @param start start value
   * @param end end value
   * @param decimals number of decimals
   * @return formatted string containing start and end values.
   */
  private static String formatRange(Chart2 chart, double start, double end, int decimals) {
    String text = null;
    
    if (chart.getChartType() == 1) {
      // value range is in one line if start and end value are equal
      long start1 = (long) start;
      // For chart type 1, the bounds are truncated and the end made exclusive, so 10.2–20.4 is
      // shown as 10 to 19.
      long end1 = (long) end - 1;
      
      if (start1 == end1) {
        text = "" + start1; //$NON-NLS-1$
      } else {
        text = start1 + StringTable.get(489426) + StringTable.get(478655) + 
            StringTable.get(489426) + end1;
      }
    }
    else {
      // Other chart types show both bounds rounded to the given number of decimals.
      text = Utilities.round(start, decimals) + 
          StringTable.get(489426) + StringTable.get(478655) + 
          StringTable.get(489426) + Utilities.round(end, decimals);
    }
    
    return text;
  }
  
  /**
   * Randomizes sample data for question table.
   * @param grid grid
   * @param decimals number of decimals to display in field
   */
  private static void randomizeGrid(Grid grid, int decimals) {    
    Element2[][] cells = grid.getCells();
    for (int i = 0; i < cells.length; i++) {
      // Null cells are skipped. Chart2 is tested before Question2 because a Chart2 also passes the
      // Question2 test and would otherwise miss its bucket setup.
      for (int j = 0; j < cells[0].length; j++) {
        Element2 cell = cells[i][j];
        if (cell == null)
          continue;
        
        if (cell instanceof Chart2) {
          randomizeChart((Chart2) cell, decimals);
        }
        else if (cell instanceof Question2) {
          randomizeValues((Question2) cell);
        }
      }
    }

    // Forms are randomized too: each text question, and the matrix when present.
    ArrayList forms = grid.getRows();
    for (int i = 0; i < forms.size(); i++) {
      Form form = (Form) forms.get(i);
      
      ArrayList questionList = form.getTextQuestions();
      if (questionList != null) {
        for (int j = 0; j < questionList.size(); j++) {
          TextQuestion quest = (TextQuestion) questionList.get(j);
          if (quest instanceof Question2)
            randomizeValues(quest);
        }
      }
      
      Matrix matrix = form.getMatrix();
      if (matrix != null) {
        randomizeMatrix(matrix);
      }
    }
  }

  /**
   * Returns a random number between the start and end value, both included.
   * @param aStart int start value.
   * @param aEnd int last value.
   * @return int.
   */
  private static int nextInt(Random random, int aStart, int aEnd) {
    // Both ends are included. For example, 5 and 100 give nextInt(96) + 5, which is 5 to 100.
    return random.nextInt(aEnd - aStart + 1) + aStart;
  }
}
