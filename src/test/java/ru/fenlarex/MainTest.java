/*
 * Tests a checksum-guarded Liquibase launcher. Each test lays out changelog and .md5 files under a
 * JUnit temporary folder and runs Main in a child JVM through run. It then checks the merged
 * output, the exit code, or the H2 database read back through query. update and query use the same
 * file database under the temporary root, so query sees only what an earlier update wrote. The
 * exit field holds the status of the latest run and is read after it.
 */
package ru.fenlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.h2.Driver;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Тесты liquibasewrapper; Main идет в отдельной JVM, так как Liquibase вызывает System.exit. */
public class MainTest {
  /** Журнал изменений: создание таблицы и вставка строки. */
  private static final String CHANGELOG = "--liquibase formatted sql\n"
      + "--changeset t:1\nCREATE TABLE t (id INT);\n--changeset t:2\nINSERT INTO t VALUES (1);\n";

  /** MD5 журнала, как его печатает md5sum. */
  private static final String CHANGELOG_MD5 = "dad60732391ca1a437b5987bdd14ed07";

  /** Временная папка. */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Код выхода последнего запуска Main. */
  private int exit;

  /** Записать файл по пути name во временной папке. */
  private Path write(final String name, final String text) throws Exception {
    Path file = tmp.getRoot().toPath().resolve(name);
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes());
  }

  /** Запустить Main в папке dir с переменной PATH и вернуть его вывод. */
  private String run(final File dir, final String path, final String... args)
      throws Exception {
    // The child reuses this JVM's java binary and classpath, so Main, Liquibase and the H2 driver
    // resolve exactly as they do in the test.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home")
        + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = tmp.newFile();
    // Merging stderr into the output file puts exception messages and mismatch reports into the
    // one string that assertions search.
    ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(out);
    // PATH is replaced, not extended, so only the folders passed in are searched; an empty string
    // leaves none.
    builder.environment().put("PATH", path);
    // waitFor blocks until the child exits, so the output file is complete before it is read.
    exit = builder.start().waitFor();
    return new String(Files.readAllBytes(out.toPath()));
  }

  /** Применить cl/db.changelog.sql к базе H2 во временной папке. */
  private String update() throws Exception {
    // The relative changelog path resolves against the temporary root, which is also the child's
    // working folder.
    return run(tmp.getRoot(), "", "--changeLogFile=cl/db.changelog.sql",
        "--url=jdbc:h2:file:" + tmp.getRoot() + "/db", "update");
  }

  /** Первое число ответа базы H2 на запрос sql. */
  private int query(final String sql) throws Exception {
    try (Connection conn = new Driver().connect("jdbc:h2:file:" + tmp.getRoot() + "/db", null)) {
      ResultSet res = conn.createStatement().executeQuery(sql);
      // next is not checked; the aggregate COUNT queries used here always return exactly one row.
      res.next();
      return res.getInt(1);
    }
  }

  /** Верная сумма (в нижнем регистре, как у md5sum): применены оба набора изменений. */
  @Test
  public void appliesChangelogWhenSumsMatch() throws Exception {
    write("cl/db.changelog.sql", CHANGELOG);
    write("cl/db.changelog.sql.md5", CHANGELOG_MD5);
    String out = update();
    assertEquals(out, 1, query("SELECT COUNT(*) FROM t"));
  }

  /** Неверная сумма в подпапке, сумма без файла: файл назван, Liquibase не запущен, код 1. */
  @Test
  public void refusesOnWrongOrOrphanSum() throws Exception {
    write("cl/db.changelog.sql", CHANGELOG);
    write("cl/db.changelog.sql.md5", CHANGELOG_MD5);
    write("cl/sub/a", "a");
    Path wrong = write("cl/sub/a.md5", CHANGELOG_MD5);
    // The subfolder sum holds the changelog's digest, not the digest of "a", so the check must
    // walk into cl/sub and report that exact path.
    assertTrue(update().contains("Not equals md5 " + tmp.getRoot() + "/cl/sub/a\n"));
    assertEquals(1, exit);
    Files.delete(wrong);
    // A sum with no matching file fails with NoSuchFileException, naming the path without its .md5
    // suffix.
    write("cl/gone.md5", CHANGELOG_MD5);
    assertTrue(update().contains("NoSuchFileException: " + tmp.getRoot() + "/cl/gone\n"));
    // Zero tables in PUBLIC proves that neither run reached Liquibase, even though the changelog's
    // own sum was valid.
    assertEquals(0, query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_SCHEMA = 'PUBLIC'"));
  }

  /** Сумма файла в верхнем регистре, строки файла суммы склеиваются. */
  @Test
  public void sumIsUpperHexAndSumLinesAreJoined() throws Exception {
    // The computed sum is upper-case hex, yet the first test's lower-case sum still applies, so
    // the comparison in Main does not depend on case.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", Main.calcMd5(write("abc", "abc")));
    // Lines are concatenated with no separator, and the trailing newline adds nothing.
    assertEquals("90015098abc", Main.getMd5(write("abc.md5", "90015098\nabc\n")));
  }

  /** Журнал db.changelog.xml ищется в рабочей папке, затем в папках PATH; не найден - ошибка. */
  @Test
  public void findsDefaultChangelogInWorkFolderAndOnPath() throws Exception {
    File dir = write("cl/db.changelog.xml", CHANGELOG).getParent().toFile();
    write("cl/x", "x");
    write("cl/x.md5", CHANGELOG_MD5);
    String error = "Not equals md5 " + dir + "/x\n";
    // Run from its own folder with an empty PATH, Main finds db.changelog.xml there and rejects
    // the bad sum beside it.
    assertTrue(run(dir, "").contains(error));
    // The missing first PATH entry is passed over and the second folder is searched.
    assertTrue(run(tmp.getRoot(), "/none:" + dir).contains(error));
    assertTrue(run(tmp.getRoot(), "/none")
        .contains("IOException: Cannot find file db.changelog.xml"));
    // exit reflects only the last run, the not-found case.
    assertEquals(1, exit);
  }
}
