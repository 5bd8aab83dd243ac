/*
 * Runs Formula end to end against one FormulaResource, rebuilt before each test. Most cases
 * compare the result of a fresh Formula; assertError instead expects an OperationFormulaException
 * whose message is the French text of the default locale. Cases cover literals, operators,
 * precedence, functions, dependencies, result types and localized errors.
 */
package com.galtefen.commons.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtefen.vdoc.core.exceptions.OperationFormulaException;
import com.galtefen.vdp.workflow.classes.FormulaContext;
import com.galtefen.vdp.workflow.classes.FormulaResource;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

public class FormulaTest {
	private FormulaResource resource;

	@Before
	public void setUp() {
		FormulaContext context = new FormulaContext();
		// amount is a Long, so arithmetic with whole literals stays a Long, as the 9L and 2L
		// expectations rely on.
		context.getPropertyValues().put("amount", 6L);
		context.getPropertyValues().put("name", "Dupont");
		context.getPropertyValues().put("flag", true);
		context.getPropertyValues().put("values", Arrays.asList(1L, 2L));
		resource = new FormulaResource(context);
	}

	private Object execute(String text) throws OperationFormulaException {
		return new Formula(text).execute(resource);
	}

	/**
	 * fail throws AssertionError, which this catch does not take, so a formula that succeeds fails
	 * the test.
	 */
	private void assertError(String message, Formula formula) {
		try {
			formula.execute(resource);
			fail("No error for " + formula.getFormula());
		} catch (OperationFormulaException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void evaluatesLiteralsPropertiesAndGroups() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		assertEquals(12L, execute("12"));
		// Both a comma and a dot work as decimal separator, each giving the Double 1.5.
		assertEquals(1.5, execute("1,5"));
		assertEquals(1.5, execute("1.5"));
		assertEquals("say \"hi\"", execute("\"say \\\"hi\\\"\""));
		// A date with no time means midnight; the three bracketed forms match the three patterns
		// DateUtils tries.
		assertEquals(format.parse("01/02/2020 00:00:00"), execute("[01/02/2020]"));
		assertEquals(format.parse("01/02/2020 10:30:00"), execute("[01/02/2020 10:30]"));
		assertEquals(format.parse("01/02/2020 10:30:15"), execute("[01/02/2020 10:30:15]"));
		assertEquals(false, execute("false"));
		assertEquals(null, execute("null"));
		assertEquals("Dupont", execute("(name)"));
	}

	@Test
	public void comparesValues() throws Exception {
		assertEquals(true, execute("amount * 2 > 10"));
		// Numbers compare by value across classes, so the Long 1 equals the decimal 1,0.
		assertEquals(true, execute("1 = 1,0"));
		assertEquals(true, execute("null = null"));
		assertEquals(true, execute("amount != null"));
		// A number and a text cannot be ordered, so the test is false rather than an error.
		assertEquals(false, execute("amount < \"a\""));
		assertEquals(true, execute("[01/02/2020] <= [01/02/2020 10:30]"));
		assertEquals(true, execute("name % \"pon\""));
		assertEquals(false, execute("name !% \"pon\""));
		assertEquals(true, execute("values = 2"));
		assertEquals(true, execute("values !% 3"));
	}

	@Test
	public void computesWholeNumbersAsLongsAndOthersAsBigDecimals() throws Exception {
		assertEquals(9L, execute("(amount - 3) * 3"));
		assertEquals(new BigDecimal("8.0"), execute("amount + 2,0"));
		// Division gives a BigDecimal even for two whole numbers: 10 / 4 is 2.5.
		assertEquals(new BigDecimal("2.5"), execute("10 / 4"));
	}

	@Test
	public void readsChainsOfOnePrecedenceLeftToRight() throws Exception {
		// Left to right gives (10 - 2) - 3 = 5 and (8 / 4) / 2 = 1; grouping from the right would
		// give 11 and 4.
		assertEquals(5L, execute("10 - 2 - 3"));
		assertEquals(BigDecimal.ONE, execute("8 / 4 / 2"));
	}

	@Test
	public void callsNestedFunctions() throws Exception {
		assertEquals("a", execute("@if(flag; \"a\"; \"b\")"));
		// @now() is after the date, so @if gives 1, and 1 + 1 stays the Long 2.
		assertEquals(2L, execute("@if(@now() > [01/01/2020]; 1; 2) + 1"));
		assertTrue(execute("@now()") instanceof Date);
	}

	@Test
	public void listsDependencies() throws Exception {
		// Dependencies are read without any execute call, and price is listed although the context
		// has no such property.
		assertEquals(new HashSet<String>(Arrays.asList("flag", "amount", "name")), new Formula("@if(flag; amount * 2 > 10; name)").getDependencies());
		assertEquals(new HashSet<String>(Arrays.asList("amount", "price")), new Formula("amount / price", resource).getDependencies());
	}

	@Test
	public void convertsOrRefusesTheResultType() throws Exception {
		assertEquals(6.0, new Formula("amount", Double.class, "nombre", false).execute(resource));
		assertEquals(Arrays.asList(1.0, 2.0), new Formula("values", Double.class, "nombres", true).execute(resource));
		assertError("Le résultat de la formule n'est pas du type attendu : entier", new Formula("1,5", Long.class, "entier", false));
		// A single number is refused where a collection is expected, and the third argument is the
		// label the error reports.
		assertError("Le résultat de la formule n'est pas du type attendu : nombres", new Formula("amount", Double.class, "nombres", true));
	}

	@Test
	public void refusesPropertiesInFunctionParameters() throws Exception {
		Formula formula = new Formula("@if(flag; 1; 2)");
		// With the restriction on, a property such as flag inside a function parameter is refused,
		// while literals still pass.
		formula.setDisallowPropertyInFunction(true);
		assertError("Une propriété n'est pas autorisée dans les paramètres de cette fonction", formula);

		formula = new Formula("@if(true; 1; 2)");
		formula.setDisallowPropertyInFunction(true);
		assertEquals(1L, formula.execute(resource));
	}

	@Test
	public void localizesMessagesAndFunctionLabels() {
		Formula formula = new Formula("@if(1; 2");
		assertError("La parenthèse fermante de la fonction si est introuvable", formula);
		formula = new Formula("@if(1; 2");
		// Function labels follow the chosen locale: en shows if, de falls back to the default
		// locale's si, and the message text itself always stays French.
		formula.setLocale("en");
		assertError("La parenthèse fermante de la fonction if est introuvable", formula);
		formula = new Formula("@if(1; 2");
		formula.setLocale("de");
		assertError("La parenthèse fermante de la fonction si est introuvable", formula);
		// $ and \ come through as written, since placeholders are filled by
		// StringUtils.replaceAll, not a regular expression.
		assertError("Le crochet fermant de la date est introuvable : [$1\\", new Formula("1 = [$1\\"));
	}

	@Test
	public void reportsParseErrors() {
		assertError("Parenthèse non fermée : (1+2", new Formula("(1 + 2"));
		assertError("La formule contient trop de parenthèses fermantes", new Formula("1 + 2)"));
		assertError("L'opérande gauche de l'opérateur > est vide", new Formula("> 1"));
		assertError("L'opérande droit de l'opérateur + est vide", new Formula("1 +"));
		assertError("Date invalide : 31/02/2020", new Formula("[31/02/2020]"));
		assertError("Opérande inconnu : price", new Formula("price"));
		assertError("Fonction inconnue : foo", new Formula("@foo()"));
	}

	@Test
	public void reportsFailedOperations() {
		assertError("Impossible de diviser les opérandes de la formule amount / 0", new Formula("amount / 0"));
		// The message echoes the formula with functions under their localized labels, here @si for
		// @if.
		assertError("Impossible d'additionner les opérandes de la formule @si(flag; \"a\"; 2) + 1", new Formula("@if(flag; \"a\"; 2) + 1"));
	}
}
