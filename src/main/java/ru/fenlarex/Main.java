package ru.fenlarex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Главный класс liquibasewrapper.
 */
public class Main {
  /** HEX массив. */
  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  /**
   * Преобразование из байтов в hex стринг.
   * @param bytes
   *          байты
   * @return строка
   */
  public static String bytesToHex(final byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // The mask maps a signed byte to 0..255, e.g. -1 becomes 255, giving "FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Значение переменной окружения PATH.
   * @return строка с путями поиска
   * @throws IOException
   *          если переменная не найдена
   */
  public static String getPath() throws IOException {
    Map<String, String> env = System.getenv();
    // Tried in this order; the first spelling found wins.
    String path = env.get("Path");
    if (path == null) {
      path = env.get("PATH");
    }
    if (path == null) {
      path = env.get("path");
    }
    if (path == null) {
      throw new IOException("Cannot find path variable in environment");
    }
    return path;
  }

  /**
   * Получить путь для файла.
   * @param fileName
   *          имя файла или путь к файлу
   * @return полный путь к файлу
   * @throws IOException
   *          если файл не найден
   */
  public static String getPath(final String fileName) throws IOException {
    File file = new File(fileName);
    if (file.exists()) {
      return file.getAbsolutePath();
    }
    file = new File(Paths.get(".").toAbsolutePath().normalize()
        .toString(), fileName);
    if (file.exists()) {
      return file.getAbsolutePath();
    }

    // Split on the system's separator (':' on Unix, ';' on Windows), so "C:\dir" stays whole.
    String[] path = getPath().split(File.pathSeparator);
    for (String dir : path) {
      file = new File(dir, fileName);
      if (file.exists()) {
        return file.getAbsolutePath();
      }
    }
    throw new IOException("Cannot find file " + fileName);
  }

  /**
   * Получить MD5 из файла с контрольной суммой.
   * @param file
   *          имя файла
   * @return md5 сумма
   * @throws IOException
   */
  public static String getMd5(final Path file) throws IOException {
    // Lines are joined with no separator, so a sum split over lines still matches. An empty file
    // gives "".
    try (Stream<String> lines = Files.lines(file)) {
      return lines.reduce("", (res, val) -> res + val);
    }
  }

  /**
   * Подсчет MD5 по имени файла.
   * @param file
   *          имя файла
   * @return md5 сумма
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  public static String calcMd5(final Path file)
      throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    return bytesToHex(md.digest(Files.readAllBytes(file)));
  }

  /**
   * Главный метод.
   * @param args
   *          параметры запуска
   */
  public static void main(final String[] args) {
    try {
      String prop = null;
      for (int i = 0; i < args.length; i++) {
        // If given more than once, the last value wins.
        if (args[i].startsWith("--changeLogFile=")) {
          String[] val = args[i].split("=");
          prop = val[1];
        }
      }
      if (prop == null) {
        prop = "db.changelog.xml";
      }

      // Walks the whole tree under the changelog's folder. allMatch stops at the first false, so
      // Liquibase runs only if every md5 file matches.
      Stream<Path> walk = Files.walk(Paths.get(getPath(prop)).getParent());
      boolean res = walk
          .allMatch(filePath -> {
            if (filePath.toFile().isFile() && filePath.getFileName()
                .toString().toLowerCase().endsWith(".md5")) {
              try {
                String md5 = getMd5(filePath);
                // The checked file is the sibling with ".md5" removed, e.g. "a.xml.md5" gives
                // "a.xml".
                Path file = Paths.get(filePath.getParent().toAbsolutePath()
                    .toString(), filePath.getFileName().toString()
                    .replaceAll("(?i)\\.md5$", ""));
                String md5File = calcMd5(file);
                // Case is ignored because bytesToHex always gives upper case.
                if (!md5.equalsIgnoreCase(md5File)) {
                  throw new IOException("Not equals md5 " + file.toString());
                }
              } catch (IOException | NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return false;
              }
            }
            return true;
          });
      walk.close();
      if (res) {
        // Liquibase gets the unchanged args.
        liquibase.integration.commandline.Main.main(args);
      } else {
        System.exit(1);
      }
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
