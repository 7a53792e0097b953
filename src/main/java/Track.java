import javax.microedition.lcdui.Image;

// este .java contem as operacoes e inicializacoes dos objetos que aparecem nas estradas
public class Track
{
    /**
     * The sprite data picked depends only on the type code. Codes 11-14 load from the backview
     * folder and 21-24 from the frontview folder, so "bus" and "gazel" each have two views. Codes
     * not listed here load nothing, and the image and frame fields stay null.
     */
    public Track(int p_count, short p_type) {
        count = p_count;
        pointCount = 0;
        type = p_type;
        String carType = "";
        // carType stays empty for codes outside 11-14 and 21-24, and it is only read by those
        // branches.
        if (type == 11) {
            carType = "gazel";
        } else if (type == 12) {
            carType = "bus";
        } else if (type == 13) {
            carType = "car1";
        } else if (type == 14) {
            carType = "car2";
        } else if (type == 21) {
            carType = "bus";
        } else if (type == 22) {
            carType = "audi";
        } else if (type == 23) {
            carType = "car9";
        } else if (type == 24) {
            carType = "gazel";
        }
        points = new int[p_count];
        distances = new int[p_count];
        rows = new int[p_count];
        xPositions = new int[p_count];
        // Leaves the three value arrays all zero with length p_count; xPositions is zero from
        // creation.
        int i = 0;
        while (i < p_count) {
            points[i] = 0;
            distances[i] = 0;
            rows[i] = 0;
            i++;
        }
        // Any failure below, such as a missing resource or a sheet with too few rows, is only
        // printed. The object is still built, with whatever fields were set before the failure.
        try {
            if (type == 1) {
                // If the image fails to load, the frame table is still read and image stays null.
                try {
                    image = Image.createImage("/images/data/image/common/objects/stolbi/2.png");
                } catch (Exception ex) {
                }
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/stolbi/2.bin");
                // The rows allocated here are replaced by references to sheetData rows, so editing
                // a frame edits the sheet. Frames 0 and 1 share sheet row 4.
                frames = new short[7][4];
                frames[0] = sheetData[4];
                frames[1] = sheetData[4];
                frames[2] = sheetData[3];
                frames[3] = sheetData[3];
                frames[4] = sheetData[2];
                frames[5] = sheetData[1];
                frames[6] = sheetData[0];
            } else if (type == 2) {
                image = Image.createImage("/images/data/image/common/objects/trees/2.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/trees/2.bin");
                frames = new short[4][4];
                frames[0] = sheetData[3];
                frames[1] = sheetData[2];
                frames[2] = sheetData[1];
                frames[3] = sheetData[0];
            } else if (type == 3) {
                try {
                    image = Image.createImage("/images/data/image/common/objects/trees/elki.png");
                } catch (Exception ex) {
                    System.out.println("here");
                }
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/trees/elki.bin");
                frames = new short[6][4];
                frames[0] = sheetData[5];
                frames[1] = sheetData[4];
                frames[2] = sheetData[3];
                frames[3] = sheetData[2];
                frames[4] = sheetData[1];
                frames[5] = sheetData[0];
            } else if (type == 5) {
                // Slots 0 and 1 both hold 3.png. The loop fills slot 2 with 2.png (4-2) and slot 3
                // with 1.png (4-3).
                images = new Image[4];
                images[0] = Image.createImage("/images/data/image/common/objects/dom/3.png");
                images[1] = Image.createImage("/images/data/image/common/objects/dom/3.png");
                for (int j = 2; j < 4; j++) {
                    images[j] = Image.createImage("/images/data/image/common/objects/dom/" + (4 - j) + ".png");
                }
            } else if (type == 6) {
                image = Image.createImage("/images/data/image/common/objects/zabor/zabor.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/zabor/zabor.bin");
                frames = new short[6][4];
                frames[0] = sheetData[4];
                frames[1] = sheetData[4];
                frames[2] = sheetData[3];
                frames[3] = sheetData[2];
                frames[4] = sheetData[1];
                frames[5] = sheetData[0];
            } else if (type == 7) {
                image = Image.createImage("/images/data/image/common/objects/stolbi/1.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/stolbi/1.bin");
                // Odd sheet rows fill frames 1-6 and even rows fill frames 8-13, both from the end
                // of the sheet, as TrackScene reads them (6 - d/34, plus 7 for the upper part). For
                // example, row 11 goes to frame 1 and row 10 to frame 8. Frames 0 and 7 are unused.
                frames = new short[14][4];
                frames[1] = sheetData[11];
                frames[8] = sheetData[10];
                frames[2] = sheetData[9];
                frames[9] = sheetData[8];
                frames[3] = sheetData[7];
                frames[10] = sheetData[6];
                frames[4] = sheetData[5];
                frames[11] = sheetData[4];
                frames[5] = sheetData[3];
                frames[12] = sheetData[2];
                frames[6] = sheetData[1];
                frames[13] = sheetData[0];
                // This replaces a table shared through TrackScene.instance each time a type 7 object
                // is built; it has six pairs.
                TrackScene.instance.sideOffsets = new short[][] { { 10, 5 }, { 8, 4 }, { 6, 4 }, { 4, 2 }, { 3, 2 }, { 1, 1 } };
            } else if (type == 8) {
                image = Image.createImage("/images/data/image/common/finish2/finish.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/finish2/finish.bin");
                frames = new short[5][4];
                frames[0] = sheetData[0];
                frames[1] = sheetData[0];
                frames[2] = sheetData[1];
                frames[3] = sheetData[2];
                frames[4] = sheetData[3];
            } else if (type == 9) {
                image = Image.createImage("/images/data/image/common/objects/ogragdenie/ogragdenie.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/ogragdenie/ogragdenie.bin");
                frames = new short[6][4];
                frames[0] = sheetData[0];
                frames[1] = sheetData[0];
                frames[2] = sheetData[1];
                frames[3] = sheetData[2];
                frames[4] = sheetData[3];
                frames[5] = sheetData[4];
            } else if (type == 10) {
                image = Image.createImage("/images/data/image/common/objects/trees/1.png");
                sheetData = TrackScene.instance.readSprites("/images/data/image/common/objects/trees/1.bin");
                frames = new short[6][4];
                frames[0] = sheetData[4];
                frames[1] = sheetData[4];
                frames[2] = sheetData[3];
                frames[3] = sheetData[2];
                frames[4] = sheetData[1];
                frames[5] = sheetData[0];
            }
            // The sheet must have at least 15 rows. frames uses rows 8,8,7,6,3,0 and
            // sourceFrames uses rows 3,0,1,4,2,5, then 9 to 14, so rows 0 and 3 appear in both. A failure here
            // is swallowed, which may leave the two frame tables only partly filled.
            if (type == 11 || type == 12 || type == 13 || type == 14) {
                try {
                    image = Image.createImage("/images/data/image/cars/backview/" + carType + ".png");

                    sheetData = TrackScene.instance.readSprites("/images/data/image/cars/backview/" + carType + ".bin");

                    frames = new short[6][4];
                    sourceFrames = new short[12][4];
                    frames[0] = sheetData[8];
                    frames[1] = sheetData[8];
                    frames[2] = sheetData[7];
                    frames[3] = sheetData[6];
                    frames[4] = sheetData[3];
                    frames[5] = sheetData[0];
                    sourceFrames[0] = sheetData[3];
                    sourceFrames[1] = sheetData[0];
                    sourceFrames[2] = sheetData[1];
                    sourceFrames[3] = sheetData[4];
                    sourceFrames[4] = sheetData[2];
                    sourceFrames[5] = sheetData[5];
                    for (int k = 6; k < 12; ++k) {
                        sourceFrames[k] = sheetData[3 + k];
                    }
                } catch (Exception ex) {
                }
            } else if (type == 21 || type == 22 || type == 23 || type == 24) {
                image = Image.createImage("/images/data/image/cars/frontview/" + carType + ".png");
                // Front views use the sheet rows as they are, in file order, with no reordering.
                frames = TrackScene.instance.readSprites("/images/data/image/cars/frontview/" + carType + ".bin");

            } else if (type == 31) {
                // Only the frame data follows GameState.levelOption; no image is loaded, so image stays
                // null for type 31.
                sheetData = TrackScene.instance.readSprites("/images/data/image/cars/backview/car" + GameState.levelOption + ".bin");

                frames = new short[6][4];
                sourceFrames = new short[12][4];
                frames[0] = sheetData[8];
                frames[1] = sheetData[8];
                frames[2] = sheetData[7];
                frames[3] = sheetData[6];
                frames[4] = sheetData[3];
                frames[5] = sheetData[0];
                sourceFrames[0] = sheetData[3];
                sourceFrames[1] = sheetData[0];
                sourceFrames[2] = sheetData[1];
                sourceFrames[3] = sheetData[4];
                sourceFrames[4] = sheetData[2];
                sourceFrames[5] = sheetData[5];
                for (int k = 6; k < 12; ++k) {
                    sourceFrames[k] = sheetData[3 + k];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Retorna o valor primário em índice (ou -1 se fora do limite)
    public final int getPoint(int p_index) {
        // Only the upper bound is checked, so a negative index throws. A stored value of -1 reads
        // the same as an out-of-range index.
        if (p_index < count) {
            return points[p_index];
        }
        return -1;
    }

    // Retorna o valor secundário em índice (ou -1 se fora do limite)
    public final int getDistance(int p_index) {
        if (p_index < count) {
            return distances[p_index];
        }
        return -1;
    }

    // Retorna o valor terciário em índice (ou -1 se fora do limite)
    public final int getRow(int p_index) {
        if (p_index < count) {
            return rows[p_index];
        }
        return -1;
    }

    // Retorna a célula da tabela do objeto no índice e na coluna dados (ou -1 se a coluna estiver fora do limite)
    public final int getPosition(int p_index, int column) {
        // Only the column is checked. The constructor sets pointCount to 0, so this returns -1 until
        // pointCount is set. After that, allocateTable must have run, or table is null.
        if (column < pointCount) {
            return table[p_index][column];
        }
        return -1;
    }

    // Define o valor primário de um índice (se dentro do limite)
    public final void setPoint(int p_index, int value) {
        // An index at or above count is ignored silently.
        if (p_index < count) {
            points[p_index] = value;
        }
    }

    // Define o valor secundário de um índice (se dentro do limite)
    public final void setDistance(int p_index, int value) {
        if (p_index < count) {
            distances[p_index] = value;
        }
    }

    // Define o valor terciário de um índice (se dentro do limite)
    public final void setRow(int p_index, int value) {
        if (p_index < count) {
            rows[p_index] = value;
        }
    }

    // Reserva espaço para a tabela de células (se o número de colunas for não-zero)
    public final void allocateTable() {
        // Calling this again replaces the table and drops every stored cell value.
        if (pointCount != 0) {
            table = new int[count][pointCount];
        }
    }

    // Preenche a célula do índice e da coluna dados com value (se a coluna estiver dentro do limite)
    public final void setPosition(int p_index, int column, int value) {
        if (column < pointCount) {
            table[p_index][column] = value;
        }
    }

    // Preenche o valor extra de um índice
    public final void setX(int p_index, int value) {
        // There is no bounds check here, unlike the other setters, so an index outside 0..count-1
        // throws.
        xPositions[p_index] = value;
    }

    // Retorna o valor extra do índice
    public final int getX(int p_index) {
        return xPositions[p_index];
    }

    public short type;
    public int count;
    public int pointCount;
    public int points[];
    public int distances[];
    public int rows[];
    public int xPositions[];
    public int table[][];
    public int order[];
    public short sheetData[][];
    public short frames[][];
    public short sourceFrames[][];
    public Image image;
    public Image images[];


}
