/*
 * Parses and evaluates a small expression language. Quoted strings, bracketed dates, @name(...)
 * calls and parenthesised groups are first swapped for numbered placeholder tokens. The remaining
 * text is then either split at one top-level operator into two child Formula objects or kept as a
 * single operand. Each child made by addSubFormula shares its parent's context lists and raw-text
 * maps, so a token's number is a 1-based index into a list filled during parsing. Parsing runs
 * lazily on the first execute call and is cached in leftValue, operator and rightValue; evaluation
 * then recurses through operands, calls functions through FormulaFunctionHelper and looks up bare
 * names through the FormulaObject. getDependencies reuses this path with a recording FormulaObject
 * to gather the property names a formula reads.
 */
package com.galtefen.commons.formulas;

import com.galtefen.commons.filters.Filter;
import com.galtefen.commons.filters.Operator;
import com.galtefen.commons.utils.DateUtils;
import com.galtefen.commons.utils.ObjectUtils;
import com.galtefen.vdoc.core.exceptions.OperationFormulaException;
import com.galtefen.vdoc.core.exceptions.VDocException;
import com.galtefen.vdoc.core.helpers.ConfigurationHelper;
import com.galtefen.vdoc.core.helpers.FormulaFunctionHelper;
import com.galtefen.vdp.localization.structures.LocalizationMap;
import com.galtefen.vdp.utils.StringUtils;
import com.galtefen.vdp.workflow.classes.FormulaResource;
import com.galtefen.vdp.workflow.classes.IFormulaContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formula implements Serializable {
	private static final long serialVersionUID = -3692266673370714543L;

	/**
	 * Placeholder prefixes: a token is the prefix followed by a 1-based index into the matching
	 * context list, so _SYS_DATE_2 resolves to context.dateValues.get(1).
	 */
	private static final String VARIABLE_STRING = "_SYS_STRING_";
	private static final String VARIABLE_DATE = "_SYS_DATE_";
	private static final String VARIABLE_FORMULA = "_SYS_FORMULA_";
	private static final String VARIABLE_FUNCTION = "_SYS_FUNCTION_";

	public final static char DATE_PREFIX = '[';
	public final static char DATE_SUFFIX = ']';
	public final static char STRING_PREFIX = '"';
	public final static char STRING_SUFFIX = '"';
	public final static char FUNCTION_PREFIX = '@';
	public final static char FUNCTION_PARAMETER_START = '(';
	public final static char FUNCTION_PARAMETER_END = ')';
	public final static char FUNCTION_PARAMETERS_SEPARATOR = ';';

	/**
	 * Operator codes grouped by precedence, lowest first as parseOperators tries them. Within a
	 * group the array order decides which operator is searched for first, so 20 ("!%") precedes 14
	 * ("%") and "a!%b" is not split at the bare "%".
	 */
	public static final int[] BOOLEAN_OPERATORS = { 6, 4, 2, 1, 5, 3, 20, 14 };
	public static final int[] MULTIPLICATION_OPERATORS = { 12, 13 };
	public static final int[] ADDITION_OPERATORS = { 10, 11 };

	/**
	 * Matches one double-quoted string whose body may hold backslash escapes; group 1 is the body
	 * without the outer quotes.
	 */
	private static final Pattern REGEXP_PATTERN_DOUBLE_QUOTES_SUBSEQUENCES = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"");

	/**
	 * Value stores shared by a whole formula tree. Each add* method appends here and returns a
	 * token numbered by the new size, so entries must never be removed or reordered.
	 */
	private class FormulaContext implements Serializable {
		private static final long serialVersionUID = 1L;

		protected List<String> stringValues = new ArrayList<String>();
		protected List<Date> dateValues = new ArrayList<Date>();
		protected List<Formula> subFormulas = new ArrayList<Formula>();
		protected List<FunctionContext> functions = new ArrayList<FunctionContext>();
	}

	/**
	 * Maps each token to the text it replaced, used only to rebuild readable error messages;
	 * addRawFormula writes each key right after the matching add* call.
	 */
	private class RawFormula implements Serializable {
		private static final long serialVersionUID = 1L;

		protected Map<String, String> string = new HashMap<String, String>();
		protected Map<String, String> date = new HashMap<String, String>();
		protected Map<String, String> subFormulas = new HashMap<String, String>();
		protected Map<String, String> functions = new HashMap<String, String>();
	}

	/**
	 * One parsed call: the function name as written and one sub-formula token per argument.
	 */
	private class FunctionContext implements Serializable {
		private static final long serialVersionUID = 1L;

		protected String name;
		protected List<String> parameters = new ArrayList<String>();
	}

	/**
	 * Shared by reference with every child created by addSubFormula, so all levels resolve tokens
	 * against the same lists.
	 */
	protected FormulaContext context;
	protected RawFormula rawFormula;
	/**
	 * Original text; the parse result lives in leftValue, operator and rightValue.
	 */
	protected String formula = null;

	// Pile de traitement
	protected String leftValue = null;
	/**
	 * -1 means no top-level operator was found and leftValue holds the whole stripped operand.
	 */
	protected int operator = -1;
	protected String rightValue = null;
	/**
	 * Null until getDependencies first runs; the recording FormulaObject adds to it, so it must be
	 * allocated before execute is called.
	 */
	protected Set<String> dependencies = null;
	protected Class<?> expectedResultClass = null;
	protected String expectedResultClassLabel = null;
	private boolean isExpectedResultCollection = false;

	protected String locale = null;
	protected boolean disallowPropertyInFunction = false;

	public Formula(String formula) {
		this(formula, null, null);
	}

	public Formula(String formula, FormulaObject formulaObject) {
		this(formula, null, null);
		// Replaces the default recorder with a FormulaResource built from the given object's
		// context. Its property checks still record into dependencies and answer true, and it
		// hands out its own context flagged for validation. The argument's getFormulaContext()
		// must return the concrete workflow FormulaContext, or the cast throws ClassCastException.
		this.formulaObject = new FormulaResource((com.galtefen.vdp.workflow.classes.FormulaContext) formulaObject.getFormulaContext()) {

			private com.galtefen.vdp.workflow.classes.FormulaContext formulaContext = new com.galtefen.vdp.workflow.classes.FormulaContext();

			@Override
			public boolean hasProperty(String property) {
				dependencies.add(property);
				return true;
			}

			@Override
			public boolean isResourceProperty(String property) {
				dependencies.add(property);
				return true;

			}

			@Override
			public com.galtefen.vdp.workflow.classes.FormulaContext getFormulaContext() {
				formulaContext.setValidationContext(true);
				return formulaContext;
			}
		};
	}

	/**
	 * Enables the result type check in execute; isExpectedResultCollection asks for a Collection
	 * whose first element is an instance of expectedResultClass.
	 */
	public Formula(String formula, Class<?> expectedResultClass, String expectedResultClassLabel, boolean isExpectedResultCollection) {
		this(formula);
		this.expectedResultClass = expectedResultClass;
		this.expectedResultClassLabel = expectedResultClassLabel;
		this.isExpectedResultCollection = isExpectedResultCollection;
	}

	/**
	 * Used for children so they share the parent's context and raw maps; the public constructors
	 * pass null and start with fresh stores.
	 */
	private Formula(String formula, FormulaContext context, RawFormula rawFormula) {
		this.formula = formula;
		this.context = context == null ? new FormulaContext() : context;
		this.rawFormula = rawFormula == null ? new RawFormula() : rawFormula;
	}

	/**
	 * Runs the formula once against the recording formulaObject, so each bare name that reaches
	 * hasProperty is collected; later calls return the cached set without running again.
	 */
	public Set<String> getDependencies() throws OperationFormulaException {
		if (dependencies == null) {
			dependencies = new HashSet<String>();
			this.execute(formulaObject);
		}

		return dependencies;
	}

	/**
	 * Default recorder used by getDependencies: it treats any name as a property, records it and
	 * returns null as its value, so evaluation can proceed without real data.
	 */
	private FormulaObject formulaObject = new FormulaObject() {

		private com.galtefen.vdp.workflow.classes.FormulaContext formulaContext = new com.galtefen.vdp.workflow.classes.FormulaContext();

		@Override
		public Object getFilterValue(String property) {
			return null;
		}

		@Override
		public boolean hasProperty(String property) {
			dependencies.add(property);
			return true;
		}

		@Override
		public boolean isResourceProperty(String property) {
			dependencies.add(property);
			return true;

		}

		@Override
		public IFormulaContext getFormulaContext() {
			formulaContext.setValidationContext(true);
			return formulaContext;
		}
	};

	/**
	 * Parsing is skipped after the first call because parseFormula checks leftValue, so the same
	 * object can be executed many times against different FormulaObjects.
	 */
	public Object execute(FormulaObject object) throws OperationFormulaException {
		parseFormula(object);
		Object result;

		if (operator == -1) {
			result = evaluateOperand(object, leftValue);
		} else {
			result = evaluateOperator(object);
		}

		// ObjectUtils.checkObjectClass may convert the result before the test. A null result
		// passes, and for collections only the first element is tested, so an empty collection
		// passes too.
		if (this.expectedResultClass != null) {
			try {
				boolean resultClassValid = true;
				result = ObjectUtils.checkObjectClass(this.expectedResultClass, this.isExpectedResultCollection, result);

				if (result != null) {
					if (this.isExpectedResultCollection) {
						if (result instanceof Collection) {
							Iterator<?> iterator = ((Collection<?>) result).iterator();

							if (iterator.hasNext()) {
								Object obj = iterator.next();
								if (!this.expectedResultClass.isInstance(obj)) {
									resultClassValid = false;
								}
							}
						} else {
							resultClassValid = false;
						}
					} else {
						if (!this.expectedResultClass.isInstance(result)) {
							resultClassValid = false;
						}
					}

					if (!resultClassValid) {
						throw new OperationFormulaException("LG_FORMULA_BAD_EXPECTED_RESULT_CLASS", new String[] { this.getLocalizedExpectedResultClassLabel() });
					}
				}
			} catch (Exception e) {
				throw new OperationFormulaException("LG_FORMULA_BAD_EXPECTED_RESULT_CLASS", new String[] { this.getLocalizedExpectedResultClassLabel() });
			}

		}

		return result;
	}

	/**
	 * The label is treated as a localization key only if it exists in the "fr" table, and is then
	 * looked up in the current locale; otherwise it is shown as given.
	 */
	private String getLocalizedExpectedResultClassLabel() {
		if (LocalizationMap.keyExists(this.expectedResultClassLabel, "fr"))
			return LocalizationMap.getString(this.expectedResultClassLabel, getLocale());
		else
			return this.expectedResultClassLabel;
	}

	/**
	 * Each parameter is a sub-formula token, so evaluating it runs a full nested formula before
	 * the values go to FormulaFunctionHelper with the object's formula context. Calls with no
	 * arguments get an empty array. Formula and VDoc exceptions pass through unchanged, and
	 * anything else is wrapped.
	 */
	private Object executeFunction(FunctionContext functionContext, FormulaObject object) throws OperationFormulaException {
		try {
			if (functionContext.parameters.size() > 0) {
				Object[] params = new Object[functionContext.parameters.size()];
				int i = 0;
				for (String param : functionContext.parameters) {
					params[i] = evaluateOperand(object, param);
					i++;
				}
				return FormulaFunctionHelper.execute(object.getFormulaContext(), functionContext.name, params);
			} else
				return FormulaFunctionHelper.execute(object.getFormulaContext(), functionContext.name, new Object[] {});
		} catch (OperationFormulaException ofe) {
			throw ofe;
		} catch (VDocException e) {
			throw e;
		} catch (Exception e) {
			throw new OperationFormulaException(e);
		}
	}

	/**
	 * Resolves in a fixed order: empty text or "null" gives null, then placeholder tokens, then
	 * Long, then Double, then the two booleans, then a property of the object. For example "42"
	 * gives Long 42, and "2,5" gives Double 2.5 once the comma becomes a dot.
	 */
	private Object evaluateOperand(FormulaObject object, String operand) throws OperationFormulaException {
		operand = operand.trim();

		if (StringUtils.isEmpty(operand) || "null".equals(operand)) {
			return null;
		} else {
			try {
				if (operand.startsWith(VARIABLE_FUNCTION)) {
					// Token numbers are 1-based, hence the minus one; a bad index or a non-numeric
					// suffix throws and is turned into an operand error below.
					return executeFunction(context.functions.get(Integer.parseInt(operand.substring(VARIABLE_FUNCTION.length())) - 1), object);
				} else if (operand.startsWith(VARIABLE_FORMULA)) {
					return context.subFormulas.get(Integer.parseInt(operand.substring(VARIABLE_FORMULA.length())) - 1).execute(object);
				} else if (operand.startsWith(VARIABLE_DATE)) {
					return context.dateValues.get(Integer.parseInt(operand.substring(VARIABLE_DATE.length())) - 1);
				} else if (operand.startsWith(VARIABLE_STRING)) {
					return context.stringValues.get(Integer.parseInt(operand.substring(VARIABLE_STRING.length())) - 1);
				}
			} catch (OperationFormulaException ofe) {
				throw ofe;
			} catch (Exception e) {
				// Une autre exception a ete lance, on met l'exception dans un champ de type OperationFormulaException
				if (StringUtils.isNotEmpty(e.getLocalizedMessage()))
					throw new OperationFormulaException("LG_FORMULA_OPERAND_EXCEPTION", new String[] { getPrettyErrorMessage(leftValue), e.getLocalizedMessage() });
				else
					throw new OperationFormulaException("LG_FORMULA_UNKOWN_OPERAND", new String[] { getPrettyErrorMessage(leftValue) });
			}

			// Only text that is not a placeholder token reaches here; a failed integer parse falls
			// through to Double, then to the booleans and properties.
			try {
				return new Long(operand);
			} catch (Exception e) {
				try {
					return new Double(StringUtils.replaceAll(operand, ",", "."));
				} catch (Exception e1) {
					if ("true".equals(operand)) {
						return true;
					} else if ("false".equals(operand)) {
						return false;
					} else if (object.hasProperty(operand)) {
						return object.getFilterValue(operand);
					} else {
						throw new OperationFormulaException("LG_FORMULA_UNKOWN_OPERAND", new String[] { operand });
					}
				}
			}
		}
	}

	/**
	 * Placeholders can nest: a parenthesised group's raw text may contain a string token made
	 * earlier. Replacement therefore repeats until no prefix remains, capped at 100 rounds so a
	 * token without a raw entry cannot loop forever.
	 */
	private String getPrettyErrorMessage(String parsedFormula) {
		String raw = parsedFormula;
		boolean contains = true;
		int iterate = 0;

		while (contains && iterate < 100) {
			for (Map.Entry<String, String> entry : rawFormula.date.entrySet()) {
				raw = StringUtils.replaceAll(raw, entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : rawFormula.functions.entrySet()) {
				raw = StringUtils.replaceAll(raw, entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : rawFormula.string.entrySet()) {
				raw = StringUtils.replaceAll(raw, entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : rawFormula.subFormulas.entrySet()) {
				raw = StringUtils.replaceAll(raw, entry.getKey(), entry.getValue());
			}

			contains = StringUtils.contains(raw, VARIABLE_DATE) || StringUtils.contains(raw, VARIABLE_FORMULA) || StringUtils.contains(raw, VARIABLE_FUNCTION) || StringUtils.contains(raw, VARIABLE_STRING);
			iterate++;
		}

		return raw;
	}

	// Note : Pour comprendre ce traitement, sachez que la fonction parseFormula effectue un mapping des chaines
	// trouvees dans la formule. Un identifiant unique est cree. Le format de cet identifiant est VARIABLE_STRING suivit
	// d'un entier
	// Cet identifiant est mis en cache, et a chaque fois qu'une chaine est trouvee, elle est remplacee par
	// l'identifiant unique
	// L'index de l'identifiant unique donne la position de la chaine dans le tableau de constantes
	private Object evaluateOperator(FormulaObject object) throws OperationFormulaException {
		// Both sides are sub-formula tokens, so each call recursively executes the child formulas
		// before the operator is applied.
		Object left = evaluateOperand(object, leftValue);
		Object right = evaluateOperand(object, rightValue);

		for (int operator : BOOLEAN_OPERATORS) {
			if (this.operator == operator) {
				// With a Collection on the left, codes 1 and 14 become a membership test using
				// equals, and codes 2 and 20 become its negation. Other comparison codes on a
				// collection still go to Filter.compareValues.
				if (left instanceof Collection) {
					boolean contained = false;

					for (Object obj : (Collection<?>) left) {
						if (obj.equals(right)) {
							contained = true;
							break;
						}
					}

					if (this.operator == 1 || this.operator == 14) {
						return contained;
					} else if (this.operator == 2 || this.operator == 20) {
						return !contained;
					}
				}
				return Filter.compareValues(left, operator, right);
			}
		}

		// Arithmetic codes delegate to ObjectUtils, and division uses the configured MathContext.
		// Any failure becomes an operator-specific error carrying the localized formula text.
		switch (this.operator) {
		case 10:
			try {
				return ObjectUtils.add(left, right);
			} catch (Exception e) {
				throw new OperationFormulaException("LG_FORMULA_CANNOT_ADD_OPERAND", new String[] { getLocalizedFormulaException() });
			}
		case 11:
			try {
				return ObjectUtils.substract(left, right);
			} catch (Exception e) {
				throw new OperationFormulaException("LG_FORMULA_CANNOT_SUBSTRACT_OPERAND", new String[] { getLocalizedFormulaException() });
			}
		case 12:
			try {
				return ObjectUtils.multiply(left, right);
			} catch (Exception e) {
				throw new OperationFormulaException("LG_FORMULA_CANNOT_MULTIPLY_OPERAND", new String[] { getLocalizedFormulaException() });
			}
		case 13:
			try {
				return ObjectUtils.divide(left, right, ConfigurationHelper.getMathContext());
			} catch (Exception e) {
				throw new OperationFormulaException("LG_FORMULA_CANNOT_DIVIDE_OPERAND", new String[] { getLocalizedFormulaException() });
			}
		default:
			throw new RuntimeException("Unrecognized operator");
		}
	}

	/**
	 * Quoted strings go first so that brackets, @, parentheses, spaces and operators inside them
	 * are hidden. Dates come next so their text keeps its spaces, since removeFunctionsValues then
	 * strips every remaining space. Function calls precede plain parentheses so argument lists are
	 * not taken as groups, and operators come last, when only top-level ones remain visible.
	 */
	private void parseFormula(FormulaObject object) throws OperationFormulaException {
		if (leftValue == null) {
			String parsedFormula = formula;
			parsedFormula = removeQuotesValues(parsedFormula);
			parsedFormula = removeDates(parsedFormula);
			parsedFormula = removeFunctionsValues(parsedFormula, object);
			parsedFormula = removeParenthesis(parsedFormula);

			boolean hasOperator = parseOperators(parsedFormula);
			if (!hasOperator) {
				// No top-level operator: the stripped text, such as "_SYS_STRING_1", "42" or a
				// property name, becomes the single operand.
				leftValue = parsedFormula;
			}
		}
	}

	private String removeFunctionsValues(String formula, FormulaObject object) throws OperationFormulaException {
		formula = StringUtils.replaceAll(formula, " ", ""); // We remove all spaces in the formula

		int startFunction = formula.indexOf(FUNCTION_PREFIX);
		int startParameter = -1;
		int endParameter = -1;
		int startParameterIndex;
		int additionalParameterStart;
		int additionalParameterEnd;
		String parameter;
		String name = "";

		while (startFunction > -1) {
			List<String> parameters = new ArrayList<String>();
			// The name is everything between '@' and the next '('; if no '(' follows at all,
			// parsing fails.
			startParameter = formula.indexOf(FUNCTION_PARAMETER_START, startFunction + 1);
			if (startParameter == -1) {
				throw new OperationFormulaException("LG_FORMULA_FUNCTION_PARSE_PARENTHESIS_ERROR", new String[] { formula.substring(startFunction + 1) });
			}
			name = formula.substring(startFunction + 1, startParameter);
			startParameterIndex = startParameter;
			additionalParameterStart = 0;
			additionalParameterEnd = 0;
			endParameter = -1;

			// Runs until the matching ')' breaks out, or until running past the end raises the
			// unclosed-parameters error.
			for (int i = startParameter + 1; i > -1; i++) {
				if (formula.length() - 1 < i) {
					// On n'a pas trouvé la fin des paramètres de la fonction (ie ).
					throw new OperationFormulaException("LG_FORMULA_FUNCTION_PARSE_PARENTHESIS_ERROR", new String[] { FormulaFunctionHelper.getFunctionLabelByName(name, getLocale()) });
				}

				// On gere les sous-fonctions.
				if (formula.charAt(i) == FUNCTION_PARAMETER_START) {
					// The two counters move together and track nesting depth; while depth is above
					// zero, ';' and ')' belong to an inner group.
					additionalParameterStart++;
					additionalParameterEnd++;
				} else if (formula.charAt(i) == FUNCTION_PARAMETER_END && additionalParameterEnd > 0) {
					additionalParameterEnd--;
					additionalParameterStart--;
				} else if (formula.charAt(i) == FUNCTION_PARAMETER_END) {
					// An empty last argument, as in "@f()" or "@f(a;)", adds nothing, whereas an
					// empty argument before ';' is kept and evaluates to null.
					startParameterIndex++;
					parameter = formula.substring(startParameterIndex, i);

					if (startParameterIndex != i) {
						checkParameterFunction(parameter, object);
						parameters.add(addSubFormula(parameter));
						addRawFormula(VARIABLE_FORMULA, parameter);
					}

					// On a trouve la fermeture des parentheses donc on peut sortir de la boucle.
					endParameter = i;
					break;
				} else if (formula.charAt(i) == FUNCTION_PARAMETERS_SEPARATOR && additionalParameterStart == 0 && additionalParameterEnd == 0) {
					startParameterIndex++;
					parameter = formula.substring(startParameterIndex, i);
					checkParameterFunction(parameter, object);
					parameters.add(addSubFormula(parameter));
					addRawFormula(VARIABLE_FORMULA, parameter);
					// The ';' position becomes the new start, and the increment at the next
					// separator steps past it.
					startParameterIndex = i;
				}
			}

			String rawFormula = formula.substring(startFunction, endParameter + 1);
			rawFormula = StringUtils.replaceFirstNoRegEx(rawFormula, FUNCTION_PREFIX + name, FUNCTION_PREFIX + FormulaFunctionHelper.getFunctionLabelByName(name, getLocale()));
			formula = formula.substring(0, startFunction) + addFunction(name, parameters) + formula.substring(endParameter + 1);
			addRawFormula(VARIABLE_FUNCTION, rawFormula);

			// The search restarts from the beginning because replacing the call shifted every
			// later index.
			startFunction = formula.indexOf(FUNCTION_PREFIX);
		}

		return formula;
	}

	/**
	 * Enforced only when the flag is set and an object is given; the whole argument text is
	 * checked as written, so "(a)" is asked about with its parentheses.
	 */
	private void checkParameterFunction(String parameter, FormulaObject object) throws OperationFormulaException {
		// Si cette fonction interdit les proprietes dans ses parametres, on verifie si le parametre courant est une
		// propriete ou non. Si c'est une propriete, on leve une exception.
		if (disallowPropertyInFunction && StringUtils.isNotEmpty(parameter) && object != null && object.isResourceProperty(parameter)) {
			throw new OperationFormulaException("LG_FORMULA_VIEW_FILTER_PROPERTY_NOT_ALLOWED_HERE", new String[] {});
		}
	}

	/**
	 * Each match is replaced by a token holding the unescaped body, so the literal "a\"b" is
	 * stored as a"b while the raw map keeps the quoted original. The matcher is rebuilt after each
	 * replacement because the text changed. replaceFirst hits the same match, since a fresh
	 * matcher starts at the beginning and earlier strings are already tokens.
	 */
	private String removeQuotesValues(String formula) throws OperationFormulaException {
		String replacementString;
		String subSequenceWithQuotes;
		String subSequenceWithoutQuotes;
		Matcher doubleQuotesSubsequencesMatcher = REGEXP_PATTERN_DOUBLE_QUOTES_SUBSEQUENCES.matcher(formula);

		while (doubleQuotesSubsequencesMatcher.find()) {
			subSequenceWithQuotes = doubleQuotesSubsequencesMatcher.group();

			// On retire les guillemets en recuperant le premier groupe capturant de la regex.
			subSequenceWithoutQuotes = doubleQuotesSubsequencesMatcher.group(1);
			// Si un utilisateur echappe les guillemets par un simple \ (par exemple : "\"fu"),
			// on rend au groupe capturant sa forme d'origine grace a un second remplacement : \\ par \ et \" par ".
			subSequenceWithoutQuotes = subSequenceWithoutQuotes.replaceAll("\\\\\"", "\"");
			subSequenceWithoutQuotes = subSequenceWithoutQuotes.replace("\\\\", "\\");

			replacementString = addQuotedValue(subSequenceWithoutQuotes);
			formula = doubleQuotesSubsequencesMatcher.replaceFirst(replacementString);
			addRawFormula(VARIABLE_STRING, subSequenceWithQuotes);

			doubleQuotesSubsequencesMatcher = REGEXP_PATTERN_DOUBLE_QUOTES_SUBSEQUENCES.matcher(formula);
		}

		return formula;
	}

	/**
	 * Each [text] is parsed with DateUtils.parseDate and replaced by a date token; a missing ']'
	 * or unparsable text raises an error. Scanning restarts from the start after each replacement.
	 */
	private String removeDates(String formula) throws OperationFormulaException {
		int start = formula.indexOf(DATE_PREFIX);
		int end;

		while (start > -1) {
			end = formula.indexOf(DATE_SUFFIX, start + 1);
			if (end == -1) {
				throw new OperationFormulaException("LG_FORMULA_DATE_ERROR", new String[] { formula.substring(start) });
			}
			String rawFormula = formula.substring(start, end + 1);
			formula = formula.substring(0, start) + addDateValue(formula.substring(start + 1, end)) + formula.substring(end + 1);
			addRawFormula(VARIABLE_DATE, rawFormula);

			start = formula.indexOf(DATE_PREFIX);
		}

		return formula;
	}

	/**
	 * Repeatedly takes the last '(' and the first ')' after it, which is always an innermost pair,
	 * so "(1+(2*3))" first becomes a token for 2*3 and then one for (1+token). A ')' left over
	 * means a closing parenthesis had no opener.
	 */
	private String removeParenthesis(String formula) throws OperationFormulaException {
		int start = formula.lastIndexOf('(');
		int end;

		while (start > -1) {
			end = formula.indexOf(')', start + 1);
			if (end == -1) {
				throw new OperationFormulaException("LG_FORMULA_UNCLOSED_PARENTHESIS", new String[] { formula.substring(start) });
			}
			String raw = formula.substring(start, end + 1);
			formula = formula.substring(0, start) + addSubFormula(formula.substring(start + 1, end)) + formula.substring(end + 1);
			addRawFormula(VARIABLE_FORMULA, raw);

			start = formula.lastIndexOf('(');
		}

		if (formula.indexOf(')') > -1) {
			throw new OperationFormulaException("LG_FORMULA_TOO_MANY_CLOSING_PARENTHESIS",new String[] { });
		}

		return formula;
	}

	/**
	 * Groups are tried from lowest to highest precedence, and the formula is split at the last
	 * match, so tighter operators end up inside the sides and a chain of one precedence reads left
	 * to right. With "1+2*3" the split is at "+", giving "1" and the sub-formula "2*3"; with
	 * "10-2-3" it is at the second "-", giving the sub-formula "10-2" and "3".
	 */
	private boolean parseOperators(String formula) throws OperationFormulaException {
		boolean ret = parseOperators(formula, BOOLEAN_OPERATORS);
		if (!ret) {
			ret = parseOperators(formula, ADDITION_OPERATORS);
		}
		if (!ret) {
			ret = parseOperators(formula, MULTIPLICATION_OPERATORS);
		}

		return ret;
	}

	/**
	 * Tries the group's operators in array order and splits at the last occurrence of the first
	 * one present, whatever its position relative to the others. Strings and groups are already
	 * tokens, so only top-level operators are seen. Both sides become sub-formulas, even plain
	 * literals, and an operator at the very start or end raises an empty-operand error.
	 */
	private boolean parseOperators(String formula, int[] operators) throws OperationFormulaException {
		String strOperator;

		for (int operator : operators) {
			// Codes 14 and 20 are spelled out here rather than taken from Operator.getSqlOp.
			if (operator == 14) {
				strOperator = "%";
			} else if (operator == 20) {
				strOperator = "!%";
			} else {
				strOperator = Operator.getSqlOp(operator);
			}

			int index = formula.lastIndexOf(strOperator);

			if (index > -1) {
				String leftItem = formula.substring(0, index).trim();
				if (leftItem.length() == 0) {
					throw new OperationFormulaException("LG_FORMULA_EMPTY_LEFT_OPERAND", new String[] { strOperator });
				}

				String rightItem = formula.substring(index + strOperator.length()).trim();
				if (rightItem.length() == 0) {
					throw new OperationFormulaException("LG_FORMULA_EMPTY_RIGHT_OPERAND", new String[] { strOperator });
				}

				this.leftValue = addSubFormula(leftItem);
				this.operator = operator;
				this.rightValue = addSubFormula(rightItem);

				return true;
			}
		}

		return false;
	}

	/**
	 * Each add* method appends to the shared list and returns its prefix plus the new size, so the
	 * first string becomes _SYS_STRING_1; evaluateOperand subtracts one to index back.
	 */
	private String addQuotedValue(String quotedValue) {
		context.stringValues.add(quotedValue);
		return VARIABLE_STRING + context.stringValues.size();
	}

	private String addDateValue(String dateText) throws OperationFormulaException {
		Date date = DateUtils.parseDate(dateText);
		if (date == null) {
			throw new OperationFormulaException("LG_FORMULA_DATE_FORMAT_ERROR", new String[] { dateText });
		}
		context.dateValues.add(date);
		return VARIABLE_DATE + context.dateValues.size();
	}

	/**
	 * The child shares context and rawFormula and inherits the locale and the property flag, but
	 * not the expected result class, so only the top formula checks its type.
	 */
	private String addSubFormula(String subFormula) {
		Formula formula = new Formula(subFormula, context, rawFormula);
		formula.setLocale(getLocale());
		formula.setDisallowPropertyInFunction(this.isDisallowPropertyInFunction());
		context.subFormulas.add(formula);
		return VARIABLE_FORMULA + context.subFormulas.size();
	}

	private String addFunction(String name, List<String> parameters) {
		FunctionContext functionContext = new FunctionContext();
		functionContext.name = name;
		functionContext.parameters = parameters;
		context.functions.add(functionContext);
		return VARIABLE_FUNCTION + context.functions.size();
	}

	private void addRawFormula(String variablePrefix, String raw) {
		if (StringUtils.equals(VARIABLE_DATE, variablePrefix)) {
			rawFormula.date.put(variablePrefix + String.valueOf(context.dateValues.size()), raw);
		} else if (StringUtils.equals(VARIABLE_FORMULA, variablePrefix)) {
			rawFormula.subFormulas.put(variablePrefix + String.valueOf(context.subFormulas.size()), raw);
		} else if (StringUtils.equals(VARIABLE_FUNCTION, variablePrefix)) {
			FunctionContext functionContext = context.functions.get(context.functions.size() - 1);
			raw = FUNCTION_PREFIX + FormulaFunctionHelper.getFunctionLabelByName(functionContext.name, getLocale()) + FUNCTION_PARAMETER_START;

			for (int i = 0; i < functionContext.parameters.size(); i++) {
				raw += functionContext.parameters.get(i);
				if (i < functionContext.parameters.size() - 1) {
					raw += FUNCTION_PARAMETERS_SEPARATOR;
				}
			}
			raw += FUNCTION_PARAMETER_END;
			rawFormula.functions.put(variablePrefix + String.valueOf(context.functions.size()), raw);
		} else if (StringUtils.equals(VARIABLE_STRING, variablePrefix)) {
			rawFormula.string.put(variablePrefix + String.valueOf(context.stringValues.size()), raw);
		}
	}

	public String getFormula() {
		return this.formula;
	}

	/**
	 * Falls back to the localization default when no locale was set; children receive the parent's
	 * resolved value through addSubFormula.
	 */
	public String getLocale() {
		if (StringUtils.isNotEmpty(this.locale))
			return this.locale;
		else
			return LocalizationMap.getDefaultLocal();
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isDisallowPropertyInFunction() {
		return disallowPropertyInFunction;
	}

	public void setDisallowPropertyInFunction(boolean disallowPropertyInFunction) {
		this.disallowPropertyInFunction = disallowPropertyInFunction;
	}

	/**
	 * Gives the formula in the current locale's wording for error messages, falling back to the
	 * original text if localization throws.
	 */
	private String getLocalizedFormulaException() {
		try {
			return FormulaFunctionHelper.getLocalizedFormula(this.formula, getLocale());
		} catch (VDocException e) {
			return this.formula;
		}
	}
}
